/*
 * Builds HS256 JWT access tokens with the auth server's claim layout, for a fixed user "alice" on
 * client "host" with scope "all", so tests can call guarded endpoints.
 */
package com.jaltatro.auth.host;

import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.MacSigner;

/**
 * Access tokens as the auth server issues them, signed with the tests' signing key.
 */
public class Tokens {

    public static String sign(String... roles) {
        // Each role becomes a quoted "ROLE_" authority. For example, sign("admin", "user") gives
        // "ROLE_admin","ROLE_user", and sign() gives an empty authorities array.
        String authorities = Arrays.stream(roles).map(role -> "\"ROLE_" + role + "\"").collect(Collectors.joining(","));
        // exp is one hour ahead in epoch seconds, and jti is a random UUID, so no two tokens are
        // equal.
        String claims = "{\"user_name\":\"alice\",\"client_id\":\"host\",\"scope\":[\"all\"],\"authorities\":[" + authorities
                + "],\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + ",\"jti\":\"" + UUID.randomUUID() + "\"}";
        return JwtHelper.encode(claims, new MacSigner("test-signing-key")).getEncoded();
    }
}
