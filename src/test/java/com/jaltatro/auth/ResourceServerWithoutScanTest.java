/*
 * Checks that, in the context ResourceServerContext sets up, a GET to /host/hello with no token
 * still reaches the host controller and returns its body.
 */
package com.jaltatro.auth;

import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

class ResourceServerWithoutScanTest extends ResourceServerContext {

    @Test
    void startsWithoutScanningAndLeavesEndpointsOpen() throws Exception {
        // The request sends no Authorization header, so getting "hello" back shows nothing in this
        // context blocked the endpoint.
        mvc.perform(get("/host/hello")).andExpect(content().string("hello"));
    }
}
