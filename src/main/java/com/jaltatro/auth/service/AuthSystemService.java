/*
 * Administers registered systems on the auth service: each method sends one request under authUrl
 * + "/system" with the JSON content type and the "system" header from authKey, then returns the
 * response body as a ResultDto. Unlike the role and user clients, it holds no default client id
 * and validates nothing, so every argument goes to the server as given.
 */
package com.jaltatro.auth.service;

import com.jaltatro.auth.dto.ResultDto;
import com.jaltatro.auth.model.SystemModel;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class AuthSystemService {
    private RestTemplate restTemplate;
    private String authUrl;
    private String authKey;

    private static final String SYSTEM_PREFIX = "/system";

    public AuthSystemService(RestTemplate restTemplate, String authUrl, String authKey) {
        this.restTemplate = restTemplate;
        this.authUrl = authUrl;
        this.authKey = authKey;
    }

    private HttpHeaders getHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("system", authKey);
        return headers;
    }

    /**
     * 注册系统
     *
     * @param systemModel
     * @return
     */
    public ResultDto registerSystem(SystemModel systemModel) {
        HttpHeaders headers = getHeaders();
        // The model is sent as given; no field is filled in or checked before the POST.
        HttpEntity<SystemModel> httpEntity = new HttpEntity<>(systemModel, headers);
        ResultDto resultDto = restTemplate.postForObject(authUrl + SYSTEM_PREFIX, httpEntity, ResultDto.class);
        return resultDto;
    }

    /**
     * 修改系统信息
     *
     * @param systemModel
     * @return
     */
    public ResultDto updateSystem(SystemModel systemModel) {
        HttpHeaders headers = getHeaders();

        HttpEntity<SystemModel> httpEntity = new HttpEntity<>(systemModel, headers);

        // PUT to the same /system path used for registration, so the system to change is
        // identified only by the model's contents.
        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + SYSTEM_PREFIX, HttpMethod.PUT, httpEntity, ResultDto.class);

        return exchange.getBody();

    }

    /**
     * 删除系统
     *
     * @param clientId
     * @return
     */

    public ResultDto deleteSystem(String clientId) {

        HttpHeaders headers = getHeaders();

        HttpEntity httpEntity = new HttpEntity(headers);
        // clientId is not checked: an empty value yields /system/ and a null value yields
        // /system/null.
        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + SYSTEM_PREFIX + "/" + clientId, HttpMethod.DELETE, httpEntity, ResultDto.class);
        return exchange.getBody();
    }

    /**
     * 根据clientId查询系统信息
     *
     * @param clientId
     * @return
     */

    public ResultDto findSystemByClientId(String clientId) {
        HttpHeaders headers = getHeaders();

        HttpEntity httpEntity = new HttpEntity(headers);

        // Same /system/{clientId} path as deleteSystem, told apart only by GET versus DELETE.
        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + SYSTEM_PREFIX + "/" + clientId, HttpMethod.GET, httpEntity, ResultDto.class);

        return exchange.getBody();
    }

    /**
     * 查询所有的系统信息
     *
     * @return
     */
    public ResultDto findAllSystems() {
        HttpHeaders headers = getHeaders();

        HttpEntity httpEntity = new HttpEntity(headers);

        // The literal /all segment has the same shape as /system/{clientId}, so a client id of all
        // would address this same path.
        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + SYSTEM_PREFIX + "/all", HttpMethod.GET, httpEntity, ResultDto.class);

        return exchange.getBody();
    }
}
