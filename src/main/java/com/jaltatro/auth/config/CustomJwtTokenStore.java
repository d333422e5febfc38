/*
 * Looks up each incoming token value in Redis and hands the string stored under that key to the
 * parent JwtTokenStore. The parent store decodes and verifies that string as the JWT, so clients
 * send a Redis key rather than the token itself.
 */
package com.jaltatro.auth.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;

public class CustomJwtTokenStore extends JwtTokenStore {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    public CustomJwtTokenStore(JwtAccessTokenConverter jwtTokenEnhancer) {
        super(jwtTokenEnhancer);
    }

    @Override
    public OAuth2AccessToken readAccessToken(String tokenValue) {


        String trueToken = stringRedisTemplate.opsForValue().get(tokenValue);
        return super.readAccessToken(trueToken);
    }
}
