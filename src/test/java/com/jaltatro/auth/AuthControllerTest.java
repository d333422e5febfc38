package com.jaltatro.auth;

import com.jaltatro.auth.dto.ResultDto;
import com.jaltatro.auth.host.Tokens;
import com.jaltatro.auth.model.SystemRoleModel;
import com.jaltatro.auth.service.AuthPermissionService;
import com.jaltatro.auth.service.AuthRoleService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.RequestMatcher;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.test.web.client.match.MockRestRequestMatchers;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class AuthControllerTest extends LibraryContext {

    @Autowired
    private AuthRoleService authRoleService;

    @Autowired
    private AuthPermissionService authPermissionService;

    /** Performs call, which must make exactly one request of method to url at the auth server. */
    private void proxied(MockHttpServletRequestBuilder call, HttpMethod method, String url, RequestMatcher... matchers) throws Exception {
        ResponseActions expected = authServer.expect(MockRestRequestMatchers.requestTo(url))
                .andExpect(MockRestRequestMatchers.method(method)).andExpect(MockRestRequestMatchers.header("system", "host-key"));
        for (RequestMatcher matcher : matchers) {
            expected.andExpect(matcher);
        }
        expected.andRespond(withSuccess("{\"code\":200,\"msg\":\"ok\"}", MediaType.APPLICATION_JSON));
        mvc.perform(call).andExpect(jsonPath("$.code").value(200));
        authServer.verify();
        authServer.reset();
    }

    private static RequestMatcher sent(String path, String value) {
        return MockRestRequestMatchers.jsonPath(path).value(value);
    }

    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder call, String body) {
        return call.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    private void expectTokenCall(String form, String answer) {
        authServer.expect(MockRestRequestMatchers.requestTo(AUTH + "/oauth/token")).andExpect(MockRestRequestMatchers.method(HttpMethod.POST))
                .andExpect(MockRestRequestMatchers.content().string(containsString(form)))
                .andRespond(withSuccess(answer, MediaType.APPLICATION_JSON));
    }

    private void answersTokenCachedInRedis(MockHttpServletRequestBuilder call, String token) throws Exception {
        String md5Id = DigestUtils.md5DigestAsHex(token.getBytes(StandardCharsets.UTF_8));
        mvc.perform(call)
                .andExpect(jsonPath("$.data.md5Id").value(md5Id))
                .andExpect(jsonPath("$.data.refresh_token").value("refresh"))
                .andExpect(jsonPath("$.data.authories", containsInAnyOrder("reader", "host_admin")));
        assertEquals(token, redis.opsForValue().get(md5Id));
        authServer.verify();
    }

    @Test
    void appliesForATokenWithThePasswordGrant() throws Exception {
        String token = Tokens.sign("reader", "host_admin");
        expectTokenCall("grant_type=password&client_id=host&client_secret=host-secret&username=alice&password=pw&scope=all",
                "{\"access_token\":\"" + token + "\",\"refresh_token\":\"refresh\"}");
        answersTokenCachedInRedis(post("/auth/user/applyToken").param("username", "alice").param("password", "pw"), token);
    }

    @Test
    void passesARefusedLoginOn() throws Exception {
        expectTokenCall("username=alice&password=wrong", "{\"code\":401,\"msg\":\"Bad credentials\",\"error\":\"invalid_grant\"}");
        mvc.perform(post("/auth/user/applyToken").param("username", "alice").param("password", "wrong"))
                .andExpect(content().json("{\"code\":401,\"msg\":\"Bad credentials\",\"data\":\"invalid_grant\"}"));
    }

    @Test
    void refreshesATokenWithTheRefreshTokenGrant() throws Exception {
        String token = Tokens.sign("reader", "host_admin");
        expectTokenCall("grant_type=refresh_token&client_id=host&client_secret=host-secret&refresh_token=old",
                "{\"access_token\":\"" + token + "\",\"refresh_token\":\"refresh\"}");
        answersTokenCachedInRedis(post("/auth/user/refreshToken").param("refreshToken", "old"), token);
    }

    @Test
    void proxiesTheClientsUsers() throws Exception {
        proxied(json(post("/auth/user/register"), "{\"username\":\"alice\"}"), HttpMethod.POST, AUTH + "/user", sent("$.clientId", "host"));
        proxied(json(put("/auth/user/update"), "{\"username\":\"alice\"}"), HttpMethod.PUT, AUTH + "/user", sent("$.clientId", "host"));
        proxied(put("/auth/user/updateUsername?originUsername=alice&newUsername=bob"), HttpMethod.PUT, AUTH + "/user/host/alice/bob");
        proxied(delete("/auth/user/bob"), HttpMethod.DELETE, AUTH + "/user", sent("$.clientId", "host"), sent("$.username", "bob"));
        proxied(get("/auth/user"), HttpMethod.GET, AUTH + "/user/host");
        proxied(get("/auth/user/bob"), HttpMethod.GET, AUTH + "/user/host/bob");
        proxied(get("/auth/user/page?page=2&size=5"), HttpMethod.GET, AUTH + "/user/page?clientId=host&page=2&size=5");
    }

    @Test
    void proxiesTheSystems() throws Exception {
        proxied(json(post("/auth/system/register"), "{\"clientId\":\"c1\",\"clientSecret\":\"s\"}"), HttpMethod.POST, AUTH + "/system",
                sent("$.clientSecret", "s"));
        proxied(json(put("/auth/system/update"), "{\"clientId\":\"c1\"}"), HttpMethod.PUT, AUTH + "/system", sent("$.clientId", "c1"));
        proxied(delete("/auth/system/c1"), HttpMethod.DELETE, AUTH + "/system/c1");
        proxied(get("/auth/system/c1"), HttpMethod.GET, AUTH + "/system/c1");
        proxied(get("/auth/system"), HttpMethod.GET, AUTH + "/system/all");
    }

    @Test
    void proxiesTheRoles() throws Exception {
        proxied(json(post("/auth/role/register"), "{\"roleName\":\"reader\"}"), HttpMethod.POST, AUTH + "/role", sent("$.clientId", "host"));
        proxied(json(put("/auth/role/update"), "{\"id\":\"r1\",\"clientId\":\"other\"}"), HttpMethod.PUT, AUTH + "/role", sent("$.clientId", "other"));
        proxied(json(put("/auth/role/patch"), "{\"id\":\"r1\"}"), HttpMethod.PUT, AUTH + "/role/patch", sent("$.clientId", "host"));
        proxied(delete("/auth/role/r1"), HttpMethod.DELETE, AUTH + "/role/host/r1");
        proxied(get("/auth/role/r1"), HttpMethod.GET, AUTH + "/role/host/r1");
        proxied(get("/auth/role"), HttpMethod.GET, AUTH + "/role/host");
        proxied(get("/auth/role/type/back"), HttpMethod.GET, AUTH + "/role/type/host/back");
        proxied(get("/auth/role/page?page=1&size=10"), HttpMethod.GET, AUTH + "/role/page?clientId=host&page=1&size=10");
        proxied(get("/auth/role/page/type?page=1&size=10&roleType=back"), HttpMethod.GET, AUTH + "/role/page/type?clientId=host&roleType=back&page=1&size=10");
    }

    @Test
    void proxiesThePermissions() throws Exception {
        proxied(json(post("/auth/permission/register"), "{\"id\":\"p1\"}"), HttpMethod.POST, AUTH + "/permission", sent("$.clientId", "host"));
        proxied(json(put("/auth/permission/update"), "{\"id\":\"p1\"}"), HttpMethod.PUT, AUTH + "/permission", sent("$.clientId", "host"));
        proxied(json(put("/auth/permission/patch"), "{\"id\":\"p1\"}"), HttpMethod.PUT, AUTH + "/permission/patch", sent("$.clientId", "host"));
        proxied(json(post("/auth/permission/batch"), "{\"permissions\":[{\"id\":\"p1\"}]}"), HttpMethod.POST, AUTH + "/permission/batch",
                sent("$.clientId", "host"), sent("$.permissions[0].clientId", "host"));
        proxied(delete("/auth/permission/p1"), HttpMethod.DELETE, AUTH + "/permission/host/p1");
        proxied(get("/auth/permission/p1"), HttpMethod.GET, AUTH + "/permission/host/p1");
        proxied(get("/auth/permission"), HttpMethod.GET, AUTH + "/permission/host");
        proxied(get("/auth/permission/page?page=1&size=10"), HttpMethod.GET, AUTH + "/permission/page?clientId=host&page=1&size=10");
        proxied(get("/auth/permission/type/back"), HttpMethod.GET, AUTH + "/permission/type/host/back");
        proxied(get("/auth/permission/page/type?page=1&size=10&permissionType=back"), HttpMethod.GET,
                AUTH + "/permission/page/type?clientId=host&permissionType=back&page=1&size=10");
    }

    @Test
    void sendsPageAndSizeOnlyWhenPositive() throws Exception {
        proxied(get("/auth/role/page?page=0&size=3"), HttpMethod.GET, AUTH + "/role/page?clientId=host&size=3");
        proxied(get("/auth/permission/page?page=2&size=-1"), HttpMethod.GET, AUTH + "/permission/page?clientId=host&page=2");
    }

    @Test
    void refusesMissingModelsAndIdsAndAnswersAnEmptyBatchWithoutACall() throws Exception {
        for (ResultDto refused : Arrays.asList(authRoleService.createRole(null), authRoleService.updateRole(new SystemRoleModel()),
                authRoleService.patchRole(null), authRoleService.deleteRole(null, ""), authRoleService.findRoleById(null, null),
                authPermissionService.createPermission(null), authPermissionService.updatePermission(null),
                authPermissionService.patchPermission(null), authPermissionService.deletePermission(null, ""),
                authPermissionService.findById(null, ""))) {
            assertEquals(500, refused.getCode());
        }
        mvc.perform(json(put("/auth/role/patch"), "{\"roleName\":\"reader\"}"))
                .andExpect(jsonPath("$.data").value("角色信息或Id不能为空"));
        mvc.perform(json(post("/auth/permission/batch"), "{\"permissions\":[]}"))
                .andExpect(jsonPath("$.code").value(200));
        authServer.verify();
    }

    @Test
    void revokesACachedTokenAndNoOtherKey() throws Exception {
        String md5Id = DigestUtils.md5DigestAsHex("token".getBytes(StandardCharsets.UTF_8));
        redis.opsForValue().set(md5Id, "token");
        mvc.perform(delete("/auth/token/" + md5Id))
                .andExpect(jsonPath("$.data").value("token值清除完毕"));
        mvc.perform(delete("/auth/token/" + md5Id))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.data").value("token值不存在"));
        redis.opsForValue().set("host-cache", "value");
        mvc.perform(delete("/auth/token/host-cache"))
                .andExpect(jsonPath("$.data").value("token值不存在"));
        assertEquals("value", redis.opsForValue().get("host-cache"));
    }
}
