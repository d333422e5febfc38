/*
 * Client for an OAuth-style auth service, covering token grants and user administration.
 * applyToken and refreshToken post form data to /oauth/token and hand the raw JSON to
 * parseBodyToToken. That method caches the access token in Redis under its MD5 hex and extracts
 * authority names from the JWT claims. The user methods send JSON to paths under /user with the
 * "system" header, plus a Bearer Authorization header when a token is given, and single-user
 * results are re-typed by parseResultDto. The Redis template is field-injected, so token parsing
 * works only on a container-managed instance, while the other calls need only the constructor
 * values.
 */
package com.jaltatro.auth.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jaltatro.auth.dto.ResultDto;
import com.jaltatro.auth.model.SystemUserModel;
import com.jaltatro.auth.model.TokenModel;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.jwt.Jwt;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.util.DigestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class AuthUserService {
    private RestTemplate restTemplate;
    /**
     * Default client id for user models and path arguments, and also the OAuth client_id that both
     * grants send with clientSecret.
     */
    private String clientId;
    private String clientSecret;
    private String authUrl;

    /**
     * Token endpoint shared by the password grant and the refresh grant.
     */
    private static final String APPLY_TOKEN = "/oauth/token";
    private static final String USER_URI = "/user";
    private static final String PAGE = "/page";

    private String authKey;

    public AuthUserService(RestTemplate restTemplate, String clientId, String clientSecret, String authUrl, String authKey) {
        this.restTemplate = restTemplate;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authUrl = authUrl;
        this.authKey = authKey;
    }

    /**
     * Injected after construction, so it stays null if this class is created with new outside the
     * container; only parseBodyToToken uses it.
     */
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * A body counts as a token only if it parses to a TokenModel with a non-empty access_token;
     * anything else is read as an error object with code, msg and error fields.
     */
    private ResultDto<TokenModel> parseBodyToToken(ResponseEntity<String> responseEntity) {
        TokenModel tokenModel = JSON.parseObject(responseEntity.getBody(), TokenModel.class);
        if (tokenModel != null && !StringUtils.isEmpty(tokenModel.getAccess_token())) {
            try {
                String access_token = tokenModel.getAccess_token();
                // 以token的MD5值为key缓存token
                String md5_access_token = DigestUtils.md5DigestAsHex(access_token.getBytes("UTF-8"));
                // Stored without a timeout, so Redis keeps the entry with no expiry; setMd5Id
                // hands the 32-character hex key back on the model.
                stringRedisTemplate.opsForValue().set(md5_access_token, access_token);
                tokenModel.setMd5Id(md5_access_token);

                Set<String> authories = new HashSet<>();
                // Reads the claims section of the JWT as JSON; a token without an authorities
                // array leaves the set empty.
                Jwt decode = JwtHelper.decode(access_token);
                String claims = decode.getClaims();
                JSONObject jsonObject = JSON.parseObject(claims);
                JSONArray authorities = jsonObject.getJSONArray("authorities");
                if (null != authorities) {
                    // 去掉每个权限名的前5个字符
                    authorities.forEach(auth -> {
                        // For example, ROLE_ADMIN becomes ADMIN, and names that are identical
                        // after stripping collapse into one entry of the set.
                        authories.add(auth.toString().substring(5));
                    });
                }
                tokenModel.setAuthories(authories);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return ResultDto.success(tokenModel);
        } else {
            // Builds the ResultDto by hand from the error body: code and msg are copied, the error
            // text goes into data, and the time is stamped locally.
            JSONObject jsonObject = JSON.parseObject(responseEntity.getBody());
            ResultDto resultDto = new ResultDto();
            resultDto.setCode(jsonObject.getInteger("code"));
            resultDto.setMsg(jsonObject.getString("msg"));
            resultDto.setData(jsonObject.getString("error"));
            resultDto.setTime(System.currentTimeMillis());
            return resultDto;
        }
    }


    /**
     * 申请token
     *
     * @param username
     * @param password
     * @return
     */
    public ResultDto<TokenModel> applyToken(String username, String password) {
        // The token endpoint takes form fields rather than JSON, so these headers differ from
        // getTokenHeader; the reply is read as a String for parseBodyToToken.
        HttpHeaders headers = new HttpHeaders();
        headers.set("system", authKey);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));

        MultiValueMap<String, String> paramsMap = new LinkedMultiValueMap<>();
        // Password grant with the fixed scope all; set replaces any earlier value for a key, so
        // each parameter is sent once.
        paramsMap.set("grant_type", "password");
        paramsMap.set("client_id", clientId);
        paramsMap.set("client_secret", clientSecret);
        paramsMap.set("username", username);
        paramsMap.set("password", password);
        paramsMap.set("scope", "all");

        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(paramsMap, headers);

        ResponseEntity<String> stringResponseEntity = restTemplate.postForEntity(authUrl + APPLY_TOKEN, httpEntity, String.class);

        return parseBodyToToken(stringResponseEntity);
    }

    /**
     * 刷新token
     *
     * @param refreshToken
     * @return
     */
    public ResultDto<TokenModel> refreshToken(String refreshToken) {

        HttpHeaders headers = new HttpHeaders();
        headers.set("system", authKey);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));

        MultiValueMap<String, String> paramsMap = new LinkedMultiValueMap<>();
        // The refresh grant reuses the client credentials, and the refresh token is its only
        // caller input.
        paramsMap.set("grant_type", "refresh_token");
        paramsMap.set("client_id", clientId);
        paramsMap.set("client_secret", clientSecret);
        paramsMap.set("refresh_token", refreshToken);

        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(paramsMap, headers);

        ResponseEntity<String> stringResponseEntity = restTemplate.postForEntity(authUrl + APPLY_TOKEN, httpEntity, String.class);

        return parseBodyToToken(stringResponseEntity);


    }

    private HttpHeaders getTokenHeader(String access_token) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("system", authKey);
        headers.setContentType(MediaType.APPLICATION_JSON);
        // An empty or null token omits Authorization entirely, which is how the overloads without
        // a token reach the service with only the system key.
        if (!StringUtils.isEmpty(access_token)) headers.set("Authorization", "Bearer " + access_token);
        return headers;
    }

    /**
     * Only code 200 is converted. The raw ResultDto.class carries no type for data, so data is
     * serialised back to JSON and parsed as SystemUserModel. Null and other codes pass through
     * unchanged.
     */
    private ResultDto<SystemUserModel> parseResultDto(ResultDto resultDto) {
        if (resultDto != null && resultDto.getCode() == 200) {
            String userStr = JSON.toJSONString(resultDto.getData());
            return ResultDto.success(JSON.parseObject(userStr, SystemUserModel.class));
        }
        return resultDto;
    }

    /**
     * 注册用户
     *
     * @param systemUserModel
     * @param access_token
     * @return
     */
    public ResultDto<SystemUserModel> registerSystemUser(SystemUserModel systemUserModel, String access_token) {
        HttpHeaders headers = getTokenHeader(access_token);
        // The model is dereferenced directly, so a null model throws here instead of returning an
        // error; the default client id is written into the caller's object.
        if (StringUtils.isEmpty(systemUserModel.getClientId()))
            systemUserModel.setClientId(clientId);

        HttpEntity<SystemUserModel> httpEntity = new HttpEntity<>(systemUserModel, headers);

        ResultDto resultDto = restTemplate.postForObject(authUrl + USER_URI, httpEntity, ResultDto.class);

        return parseResultDto(resultDto);
    }

    /**
     * 修改用户信息
     *
     * @param systemUserModel
     * @param access_token
     * @return
     */

    public ResultDto<SystemUserModel> updateSystemUser(SystemUserModel systemUserModel, String access_token) {
        HttpHeaders headers = getTokenHeader(access_token);
        if (StringUtils.isEmpty(systemUserModel.getClientId()))
            systemUserModel.setClientId(clientId);

        HttpEntity<SystemUserModel> httpEntity = new HttpEntity<>(systemUserModel, headers);

        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + USER_URI, HttpMethod.PUT, httpEntity, ResultDto.class);

        ResultDto resultDto = exchange.getBody();

        return parseResultDto(resultDto);
    }

    /**
     * 修改用户名
     *
     * @param originUsername
     * @param newUsername
     * @param clientId
     * @return
     */
    public ResultDto<SystemUserModel> updateSystemUserUsername(String originUsername, String newUsername, String clientId) {
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;
        // Sends no token; the rename is addressed entirely by the path, for example
        // /user/c1/old/new.
        HttpHeaders headers = getTokenHeader("");

        HttpEntity httpEntity = new HttpEntity(headers);

        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + USER_URI + "/" + clientId + "/" + originUsername + "/" + newUsername, HttpMethod.PUT, httpEntity, ResultDto.class);

        ResultDto resultDto = exchange.getBody();
        return parseResultDto(resultDto);
    }

    /**
     * 删除用户
     *
     * @param systemUserModel
     * @param access_token
     * @return
     */
    public ResultDto<String> deleteSystemUserByUsername(SystemUserModel systemUserModel, String access_token) {
        HttpHeaders headers = getTokenHeader(access_token);
        if (StringUtils.isEmpty(systemUserModel.getClientId()))
            systemUserModel.setClientId(clientId);

        HttpEntity<SystemUserModel> httpEntity = new HttpEntity<>(systemUserModel, headers);

        // The user to delete is identified by the model in the body of a DELETE to /user. The body
        // is returned without parseResultDto, since its data is typed as String.
        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + USER_URI, HttpMethod.DELETE, httpEntity, ResultDto.class);

        return exchange.getBody();
    }

    /**
     * 查询clientId系统下的用户信息
     *
     * @param clientId
     * @param access_token
     * @return
     */

    public ResultDto<List<SystemUserModel>> findSystemUsers(String clientId, String access_token) {
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;
        HttpHeaders headers = getTokenHeader(access_token);

        HttpEntity httpEntity = new HttpEntity(headers);

        // The anonymous subclass keeps ResultDto<List<SystemUserModel>> available at runtime, so
        // list elements deserialise as SystemUserModel rather than as maps.
        ParameterizedTypeReference<ResultDto<List<SystemUserModel>>> reference = new ParameterizedTypeReference<ResultDto<List<SystemUserModel>>>() {
        };

        // The token is sent twice, as the Bearer header and as the access_token query parameter; a
        // null token appears as the text null in the query.
        ResponseEntity<ResultDto<List<SystemUserModel>>> exchange = restTemplate.exchange(authUrl
                + USER_URI + "/" + clientId + "?access_token=" + access_token, HttpMethod.GET, httpEntity, reference);

        return exchange.getBody();
    }

    /**
     * 查询clientId系统下的用户信息
     *
     * @param clientId
     * @return
     */
    public ResultDto<List<SystemUserModel>> findSystemUsers(String clientId) {
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;
        HttpHeaders headers = getTokenHeader("");

        HttpEntity httpEntity = new HttpEntity(headers);

        ParameterizedTypeReference<ResultDto<List<SystemUserModel>>> reference = new ParameterizedTypeReference<ResultDto<List<SystemUserModel>>>() {
        };

        // Same path with no token at all, for example /user/c1 with only the system header.
        ResponseEntity<ResultDto<List<SystemUserModel>>> exchange = restTemplate.exchange(authUrl
                + USER_URI + "/" + clientId, HttpMethod.GET, httpEntity, reference);

        return exchange.getBody();
    }

    /**
     * 查询clientId系统下的用户信息
     *
     * @param clientId
     * @param username
     * @param access_token
     * @return
     */
    public ResultDto<SystemUserModel> getSystemUsersByClientIdAndUsername(String clientId, String username, String access_token) {
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;
        HttpHeaders headers = getTokenHeader(access_token);

        HttpEntity httpEntity = new HttpEntity(headers);

        ParameterizedTypeReference<ResultDto<SystemUserModel>> reference = new ParameterizedTypeReference<ResultDto<SystemUserModel>>() {
        };

        // Path /user/{clientId}/{username}, again with the token in both the header and the query
        // string.
        ResponseEntity<ResultDto<SystemUserModel>> exchange = restTemplate.exchange(authUrl
                + USER_URI + "/" + clientId + "/" + username + "?access_token=" + access_token, HttpMethod.GET, httpEntity, reference);

        return exchange.getBody();
    }

    /**
     * 查询clientId系统下的用户信息
     *
     * @param clientId
     * @param username
     * @return
     */
    public ResultDto<SystemUserModel> getSystemUsersByClientIdAndUsername(String clientId, String username) {
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;

        HttpHeaders headers = getTokenHeader("");

        HttpEntity httpEntity = new HttpEntity(headers);

        ParameterizedTypeReference<ResultDto<SystemUserModel>> reference = new ParameterizedTypeReference<ResultDto<SystemUserModel>>() {
        };

        ResponseEntity<ResultDto<SystemUserModel>> exchange = restTemplate.exchange(authUrl
                + USER_URI + "/" + clientId + "/" + username, HttpMethod.GET, httpEntity, reference);

        return exchange.getBody();
    }

    /**
     * 查询用户 分页
     *
     * @param clientId
     * @param page
     * @param size
     * @return
     */
    public ResultDto getPageSystemUsersByClientId(String clientId, Integer page, Integer size) {
        if (StringUtils.isEmpty(clientId)) clientId = this.clientId;

        String pageInfo = "";
        // page and size appear only when positive: page 3 with a null size gives
        // /user/page?clientId=c1&page=3.
        if (page != null && page > 0) pageInfo = "&page=" + page;
        String sizeInfo = "";
        if (size != null && size > 0) sizeInfo = "&size=" + size;

        HttpHeaders headers = getTokenHeader("");

        HttpEntity httpEntity = new HttpEntity(headers);


        // Returns the raw ResultDto with no typed conversion, so the page contents arrive in
        // whatever untyped form the JSON mapper produces.
        ResponseEntity<ResultDto> exchange = restTemplate.exchange(authUrl + USER_URI + PAGE + "?clientId=" + clientId
                + pageInfo + sizeInfo, HttpMethod.GET, httpEntity, ResultDto.class);

        return exchange.getBody();
    }

}
