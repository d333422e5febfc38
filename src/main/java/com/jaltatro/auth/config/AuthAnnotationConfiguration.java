/*
 * Guards methods annotated with @RequireCheck. Before each such call an aspect takes a token from
 * the request, resolves it through Redis when it came from the header, and asks the check_token
 * endpoint under the configured auth URL whether it is valid. Rejection raises
 * TokenLegalException, which the nested advice turns into a fixed map body with code 403.
 */
package com.jaltatro.auth.config;

import com.jaltatro.auth.dto.ResultDto;
import com.jaltatro.auth.exception.TokenLegalException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableConfigurationProperties({AuthProperties.class})
public class AuthAnnotationConfiguration {

    // Read by the inner aspect, which builds the check_token URL from its auth URL on each check.
    @Autowired
    private AuthProperties authProperties;

    @Aspect
    @Component
    class RequireCheckAspect {

        @Autowired
        private StringRedisTemplate stringRedisTemplate;

        /**
         * Spring injects a request-scoped proxy, so each advice call sees the current request.
         */
        @Autowired
        private HttpServletRequest request;

        @Autowired
        private RestTemplate restTemplate;

        @Pointcut(value = "@annotation(com.jaltatro.auth.annotation.RequireCheck)")
        public void pointCut() {
        }

        @Before(value = "pointCut()")
        public void before() {
            // A query parameter takes precedence and is checked exactly as sent, with no Redis
            // lookup.
            String access_token = request.getParameter("access_token");

            if (StringUtils.isEmpty(access_token)) {
                String authorization = request.getHeader("Authorization");
                if (StringUtils.isEmpty(authorization)) {
                    throw new TokenLegalException("token校验不合法");
                }
                // bearer
                access_token = authorization.substring(6).trim();

                // The header value after the scheme is only a Redis key; the token checked is the
                // value stored under it, and a key with no value is rejected at once.
                access_token = stringRedisTemplate.opsForValue().get(access_token);
                if (StringUtils.isEmpty(access_token)) {
                    throw new TokenLegalException("token校验不合法");
                }
            }

            ResultDto<Boolean> resultDto = isLegal(access_token);
            Boolean legal = resultDto.getData();
            if (!legal) {
                throw new TokenLegalException("token校验不合法");
            }
        }

        private ResultDto<Boolean> isLegal(String access_token) {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            // The entity carries only a form content-type header and no body; the token travels in
            // the URL.
            HttpEntity httpEntity = new HttpEntity(headers);

            // token is passed as a URI variable so it is encoded as a query parameter value
            ResultDto resultDto = restTemplate.postForObject(authProperties.getAuthUrl() + "/check_token?token={token}",
                    httpEntity, ResultDto.class, access_token);
            return resultDto;
        }
    }

    @ControllerAdvice
    class TokenLegalAdvice {

        @ExceptionHandler(value = TokenLegalException.class)
        @ResponseBody
        public Map tokenLegleException(TokenLegalException exception) {
            Map map = new HashMap();
            map.put("code", "403");
            map.put("msg", "token校验不合法");
            return map;
        }
    }

}
