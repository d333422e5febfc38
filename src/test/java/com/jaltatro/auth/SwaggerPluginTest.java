/*
 * Checks that the generated API docs put a permission code into the description of a scanned
 * operation that has @ApiOperation, and leave out a description on one without it.
 */
package com.jaltatro.auth;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.util.DigestUtils;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class SwaggerPluginTest extends LibraryContext {

    @Test
    void notesOfScannedApiOperationsCarryTheScansPermissionCode() throws Exception {
        // The expected code is the MD5 hex of client id, HTTP method and path joined by colons,
        // here "host", "GET" and "/host/hello".
        String id = DigestUtils.md5DigestAsHex("host:GET:/host/hello".getBytes(StandardCharsets.UTF_8));
        // HostController.save has no @ApiOperation, so its POST operation must carry no
        // description at all.
        mvc.perform(get("/v2/api-docs"))
                .andExpect(jsonPath("$.paths['/host/hello'].get.description").value("权限编码:" + id))
                .andExpect(jsonPath("$.paths['/host/save'].post.description").doesNotExist());
    }
}
