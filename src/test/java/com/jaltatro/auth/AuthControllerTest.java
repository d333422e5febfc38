package com.jaltatro.auth;

import com.jaltatro.auth.host.HostApplication;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringBootTest(classes = HostApplication.class)
@AutoConfigureMockMvc
class AuthControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private RestTemplate restTemplate;

    private MockRestServiceServer authServer;

    @BeforeEach
    void bindAuthServer() {
        authServer = MockRestServiceServer.bindTo(restTemplate).build();
    }

    @Test
    void listsTheUsersOfTheConfiguredClient() throws Exception {
        authServer.expect(requestTo("http://auth.test/user/host")).andExpect(method(HttpMethod.GET))
                .andExpect(header("system", "host-key"))
                .andRespond(withSuccess("{\"code\":200,\"data\":[{\"username\":\"alice\"}]}", MediaType.APPLICATION_JSON));

        mvc.perform(get("/auth/user")).andExpect(jsonPath("$.data[0].username").value("alice"));
        authServer.verify();
    }
}
