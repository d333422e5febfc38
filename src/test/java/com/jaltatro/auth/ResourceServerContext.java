package com.jaltatro.auth;

import com.jaltatro.auth.host.AuthServerFake;
import com.jaltatro.auth.host.HostApplication;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The library as a resource server (authentication.enable=true); the auth server, which it calls
 * while it starts, is AuthServerFake.
 */
@SpringBootTest(classes = HostApplication.class, properties = "authentication.enable=true")
@AutoConfigureMockMvc
abstract class ResourceServerContext {

    @DynamicPropertySource
    static void authServer(DynamicPropertyRegistry registry) {
        AuthServerFake.register(registry);
    }

    @Autowired
    MockMvc mvc;
}
