package com.jaltatro.auth;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultMatcher;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

class RequireCheckTest extends LibraryContext {

    private static final ResultMatcher ILLEGAL = content().json("{\"code\":\"403\",\"msg\":\"token校验不合法\"}");

    private void checkTokenAnswers(String token, boolean legal) {
        authServer.expect(requestTo(AUTH + "/check_token?token=" + token)).andExpect(method(HttpMethod.POST))
                .andRespond(withSuccess("{\"code\":200,\"data\":" + legal + "}", MediaType.APPLICATION_JSON));
    }

    @Test
    void checksTheTokenOfTheParameterOrOfTheHeadersMd5IdBeforeTheMethod() throws Exception {
        checkTokenAnswers("token1", true);
        checkTokenAnswers("token2", true);
        mvc.perform(get("/host/checked").param("access_token", "token1")).andExpect(content().string("checked"));
        redis.opsForValue().set("require-check-md5", "token2");
        mvc.perform(get("/host/checked").header("Authorization", "Bearer require-check-md5")).andExpect(content().string("checked"));
        authServer.verify();
    }

    @Test
    void refusesAnIllegalOrMissingToken() throws Exception {
        checkTokenAnswers("token3", false);
        mvc.perform(get("/host/checked").param("access_token", "token3")).andExpect(ILLEGAL);
        mvc.perform(get("/host/checked")).andExpect(ILLEGAL);
        mvc.perform(get("/host/checked").header("Authorization", "Bearer require-check-unknown")).andExpect(ILLEGAL);
        authServer.verify();
    }
}
