package com.jaltatro.auth.model;

import java.util.Set;

/**
 * @Description: token信息,md5Id 为 redis 中缓存 token 的 key
 */
public class TokenModel {

    private String access_token;

    private String refresh_token;

    private String md5Id;

    private Set<String> authories;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getMd5Id() {
        return md5Id;
    }

    public void setMd5Id(String md5Id) {
        this.md5Id = md5Id;
    }

    public Set<String> getAuthories() {
        return authories;
    }

    public void setAuthories(Set<String> authories) {
        this.authories = authories;
    }
}
