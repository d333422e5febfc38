package com.jaltatro.auth;

import com.jaltatro.auth.host.AuthServerFake;
import com.jaltatro.auth.host.HostApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

@SpringBootTest(classes = HostApplication.class, properties = "authentication.dev=false")
@AutoConfigureMockMvc
class ResourceServerWithoutScanTest {

    @DynamicPropertySource
    static void authServer(DynamicPropertyRegistry registry) {
        AuthServerFake.register(registry);
    }

    @Autowired
    private MockMvc mvc;

    @Test
    void startsWithoutScanningAndLeavesEndpointsOpen() throws Exception {
        mvc.perform(get("/host/hello")).andExpect(content().string("hello"));
    }
}
