/*
 * Role management calls against a remote auth service, each turning its arguments into one HTTP
 * request under authUrl + "/role" and returning the response body as a ResultDto. Every request
 * carries only the JSON content type and the "system" header built from authKey by getTokenHeader.
 * Any empty client id, on the model or as an argument, falls back to the clientId given at
 * construction. Create, update and patch reject a missing model (or missing id) locally with
 * ResultDto.error and send nothing, and lookups and deletes by role id do the same for an empty
 * role id. Apart from the constructor values, the methods share no state and need no call order.
 */
package com.jaltatro.auth.service;

import com.jaltatro.auth.dto.ResultDto;
import com.jaltatro.auth.model.SystemRoleModel;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class AuthRoleService {

    private RestTemplate restTemplate;
    /**
     * Default client id, used whenever a caller leaves the model's client id or a clientId
     * argument empty.
     */
    private String clientId;
    private String authUrl;
    /**
     * Path segments appended to authUrl. The page and type segments can be chained, giving
     * /role/page/type.
     */
    private static final String ROLE_PREFIX = "/role";
    private static final String ROLE_PATCH = "/patch";
    private static final String ROLE_PAGE = "/page";
    private static final String ROLE_TYPE = "/type";
    private String authKey;

    public AuthRoleService(RestTemplate restTemplate, String clientId, String authUrl, String authKey) {
        this.restTemplate = restTemplate;
        this.clientId = clientId;
        this.authUrl = authUrl;
        this.authKey = authKey;
    }

    private HttpHeaders getTokenHeader() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("system", authKey);
        return headers;
    }

    public ResultDto createRole(SystemRoleModel systemRoleModel) {
        if (systemRoleModel == null) return ResultDto.error("角色信息不能为空");
        // Fills the caller's model in place, so the same object still holds the default client id
        // after the call.
        if (StringUtils.isEmpty(systemRoleModel.getClientId())) systemRoleModel.setClientId(clientId);
        HttpHeaders headers = getTokenHeader();
        HttpEntity<SystemRoleModel> entity = new HttpEntity<SystemRoleModel>(systemRoleModel, headers);
        // POST to /role; the result is whatever postForObject deserialises into ResultDto, or null
        // if the response has no body.
        return restTemplate.postForObject(authUrl + ROLE_PREFIX, entity, ResultDto.class);
    }

    public ResultDto updateRole(SystemRoleModel systemRoleModel) {

        // Update and patch both require an id because the URL carries none, so the role is
        // identified only through the model in the body.
        if (systemRoleModel == null || StringUtils.isEmpty(systemRoleModel.getId())) return ResultDto.error("角色信息或Id不能为空");
        if (StringUtils.isEmpty(systemRoleModel.getClientId())) systemRoleModel.setClientId(clientId);

        HttpHeaders headers = getTokenHeader();
        HttpEntity<SystemRoleModel> entity = new HttpEntity<SystemRoleModel>(systemRoleModel, headers);

        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + ROLE_PREFIX, HttpMethod.PUT, entity, ResultDto.class);
        return exchange.getBody();
    }

    public ResultDto patchRole(SystemRoleModel systemRoleModel) {
        if (systemRoleModel == null || StringUtils.isEmpty(systemRoleModel.getId())) return ResultDto.error("角色信息或Id不能为空");
        if (StringUtils.isEmpty(systemRoleModel.getClientId())) systemRoleModel.setClientId(clientId);

        HttpHeaders headers = getTokenHeader();
        HttpEntity<SystemRoleModel> entity = new HttpEntity<SystemRoleModel>(systemRoleModel, headers);

        // Differs from updateRole only in the /role/patch path; the HTTP method is still PUT.
        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + ROLE_PREFIX + ROLE_PATCH, HttpMethod.PUT, entity, ResultDto.class);
        return exchange.getBody();
    }

    /**
     * The clientId parameter shadows the field, which is why the fallback reads this.clientId
     * explicitly.
     */
    public ResultDto deleteRole(String clientId, String roleId) {
        if (StringUtils.isEmpty(roleId)) return ResultDto.error("角色Id不能为空");
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;

        HttpHeaders headers = getTokenHeader();

        HttpEntity entity = new HttpEntity(headers);

        // Path is /role/{clientId}/{roleId}; for example, client c1 and role 7 give /role/c1/7.
        // The entity holds headers only and no body.
        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + ROLE_PREFIX + "/" + clientId + "/" + roleId, HttpMethod.DELETE, entity, ResultDto.class);
        return exchange.getBody();

    }

    public ResultDto findRoleById(String clientId, String roleId) {
        if (StringUtils.isEmpty(roleId)) return ResultDto.error("角色Id不能为空");
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;
        HttpHeaders headers = getTokenHeader();

        HttpEntity httpEntity = new HttpEntity(headers);

        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + ROLE_PREFIX + "/" + clientId + "/" + roleId, HttpMethod.GET, httpEntity, ResultDto.class);

        return exchange.getBody();

    }

    public ResultDto findRolesByClientId(String clientId) {
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;
        HttpHeaders headers = getTokenHeader();

        HttpEntity httpEntity = new HttpEntity(headers);

        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + ROLE_PREFIX + "/" + clientId, HttpMethod.GET, httpEntity, ResultDto.class);

        return exchange.getBody();
    }

    public ResultDto findPageRolesByClientId(String clientId, Integer page, Integer size) {
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;
        String pageInfo = "";
        // Paging parameters are appended only when positive. Page 2 with size 0 gives
        // /role/page?clientId=c1&page=2, and a null value behaves like 0.
        if (page != null && page > 0) pageInfo = "&page=" + page;
        String sizeInfo = "";
        if (size != null && size > 0) sizeInfo = "&size=" + size;

        HttpHeaders headers = getTokenHeader();

        HttpEntity httpEntity = new HttpEntity(headers);

        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + ROLE_PREFIX + ROLE_PAGE + "?clientId=" + clientId + pageInfo + sizeInfo
                , HttpMethod.GET, httpEntity, ResultDto.class);

        return exchange.getBody();
    }

    public ResultDto findRolesByClientIdAndRoleType(String clientId, String roleType) {
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;

        HttpHeaders headers = getTokenHeader();

        HttpEntity httpEntity = new HttpEntity(headers);

        // roleType is not checked, so a null value is concatenated as the text null, giving
        // /role/type/c1/null.
        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + ROLE_PREFIX + ROLE_TYPE + "/" + clientId + "/" + roleType
                , HttpMethod.GET, httpEntity, ResultDto.class);

        return exchange.getBody();
    }

    public ResultDto findPageRolesByClientIdAndRoleType(String clientId, String roleType, Integer page, Integer size) {
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;
        String pageInfo = "";
        if (page != null && page > 0) pageInfo = "&page=" + page;
        String sizeInfo = "";
        if (size != null && size > 0) sizeInfo = "&size=" + size;
        HttpHeaders headers = getTokenHeader();

        HttpEntity httpEntity = new HttpEntity(headers);

        // Combines both forms: the path /role/page/type, clientId and roleType as query
        // parameters, then the optional page and size.
        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + ROLE_PREFIX + ROLE_PAGE + ROLE_TYPE + "?clientId=" + clientId + "&roleType=" + roleType + pageInfo + sizeInfo
                , HttpMethod.GET, httpEntity, ResultDto.class);

        return exchange.getBody();
    }
}
