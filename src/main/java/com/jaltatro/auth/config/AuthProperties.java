package com.jaltatro.auth.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @Description: 认证服务器的连接配置,前缀 authentication
 */
@ConfigurationProperties(prefix = "authentication")
public class AuthProperties {

    private String authUrl;

    private String authKey;

    private String clientId;

    private String clientSecret;

    private String signingKey;

    private boolean dev;

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getSigningKey() {
        return signingKey;
    }

    public void setSigningKey(String signingKey) {
        this.signingKey = signingKey;
    }

    public boolean isDev() {
        return dev;
    }

    public void setDev(boolean dev) {
        this.dev = dev;
    }
}
