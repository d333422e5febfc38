package com.jaltatro.auth;

import com.jaltatro.auth.host.HostApplication;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/**
 * The library in a host that leaves the resource server off; the auth server at http://auth.test
 * is a MockRestServiceServer bound to the auto-configured RestTemplate.
 */
@SpringBootTest(classes = HostApplication.class)
@AutoConfigureMockMvc(addFilters = false)
abstract class LibraryContext {

    static final String AUTH = "http://auth.test";

    @Autowired
    MockMvc mvc;

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    private RestTemplate restTemplate;

    MockRestServiceServer authServer;

    @BeforeEach
    void bindAuthServer() {
        authServer = MockRestServiceServer.bindTo(restTemplate).build();
    }
}
