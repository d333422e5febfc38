package com.jaltatro.auth;

import com.alibaba.fastjson.JSON;
import com.jaltatro.auth.dto.SystemPermissionDto;
import com.jaltatro.auth.host.AuthServerFake;
import com.jaltatro.auth.host.Tokens;
import com.jaltatro.auth.model.SystemPermissionModel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.TestPropertySource;
import org.springframework.util.DigestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@TestPropertySource(properties = "authentication.enableScanPermission=true")
class ResourceServerTest extends ResourceServerContext {

    @Autowired
    private StringRedisTemplate redis;

    private static String id(String method, String path) {
        return DigestUtils.md5DigestAsHex(("host:" + method + ":" + path).getBytes(StandardCharsets.UTF_8));
    }

    /** A token with roles, cached in Redis as the library caches it, and its Authorization header. */
    private String bearer(String... roles) {
        String md5Id = UUID.randomUUID().toString();
        redis.opsForValue().set(md5Id, Tokens.sign(roles));
        return "Bearer " + md5Id;
    }

    @Test
    void scannedEndpointsOpenToTheirPermissionOrTheSuperAdmin() throws Exception {
        mvc.perform(get("/host/hello").header("Authorization", bearer(id("GET", "/host/hello")))).andExpect(content().string("hello"));
        mvc.perform(post("/host/save").header("Authorization", bearer("host_admin"))).andExpect(content().string("save"));
    }

    @Test
    void refusesWithJson401WithoutATokenAnd403ForABadTokenOrAMissingRole() throws Exception {
        mvc.perform(get("/host/hello")).andExpect(jsonPath("$.code").value("401"));
        mvc.perform(get("/host/hello").header("Authorization", "Bearer not-cached"))
                .andExpect(jsonPath("$.code").value("403")).andExpect(jsonPath("$.msg").value("token无效,请确定token是否正确"));
        String putAny = bearer(id("PUT", "/host/any"));
        mvc.perform(get("/host/any").header("Authorization", putAny))
                .andExpect(jsonPath("$.code").value("403")).andExpect(jsonPath("$.msg").value("权限不足,请与管理员联系"));
        mvc.perform(put("/host/any").header("Authorization", putAny)).andExpect(content().string("any"));
        mvc.perform(get("/host/open")).andExpect(content().string("open"));
    }

    @Test
    void createsTheMissingSuperAdmin() throws Exception {
        AuthServerFake.await("GET /user/host/hostadmin ");
        assertThat(AuthServerFake.await("POST /user ")).contains("\"username\":\"hostadmin\"", "\"roles\":[\"host_admin\"]")
                .containsPattern("\"password\":\"[0-9a-f]{6}\"");
    }

    @Test
    void uploadsEveryScannedMappingWithItsId() throws Exception {
        String upload = AuthServerFake.await("POST /permission/batch ");
        SystemPermissionDto batch = JSON.parseObject(upload.substring(upload.indexOf('{')), SystemPermissionDto.class);
        Set<String> scanned = batch.getPermissions().stream().map(permission -> permission.getId() + " " + permission.getPermissionPath())
                .collect(Collectors.toSet());
        Set<String> expected = new HashSet<>();
        String[] mappings = {"GET /host/hello", "POST /host/save", "PUT /host/put", "PATCH /host/patch", "DELETE /host/delete",
                "GET /host/twice", "POST /host/twice"};
        for (String mapping : mappings) {
            String[] parts = mapping.split(" ");
            expected.add(id(parts[0], parts[1]) + " " + parts[0] + ":" + parts[1]);
        }
        for (String method : Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "TRACE", "OPTIONS")) {
            expected.add(id(method, "/host/any") + " " + method + ":/host/any");
        }
        assertEquals(expected, scanned);
        Map<String, Set<String>> subPermissions = batch.getPermissions().stream().filter(permission -> permission.getSubPermissions() != null)
                .collect(Collectors.toMap(SystemPermissionModel::getPermissionName, SystemPermissionModel::getSubPermissions));
        assertEquals(Collections.singletonMap("save", Collections.singleton("hello")), subPermissions);
    }
}
