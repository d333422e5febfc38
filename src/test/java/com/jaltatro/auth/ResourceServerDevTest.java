package com.jaltatro.auth;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

@TestPropertySource(properties = {"authentication.dev=true", "authentication.enableScanPermission=true"})
class ResourceServerDevTest extends ResourceServerContext {

    @Test
    void devLetsScannedEndpointsThroughWithoutAToken() throws Exception {
        mvc.perform(get("/host/hello")).andExpect(content().string("hello"));
    }
}
