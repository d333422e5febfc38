/*
 * Converts role collections to and from a JSON object that holds them under the "roles" key. For
 * example, roles a and b become {"roles":["a","b"]}. Reading back returns a list, or a set that
 * drops duplicates.
 */
package com.jaltatro.auth.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * 权限解析转换
 */
@Deprecated
public class AuthUtils {
    public static String toAuthStr(String... auth) {
        List<String> auths = Arrays.asList(auth);
        Map authMap = new HashMap();
        authMap.put("roles", auths);
        return JSON.toJSONString(authMap);
    }

    public static String toAuthStr(List<String> auths) {
        Map authMap = new HashMap();
        authMap.put("roles", auths);
        return JSON.toJSONString(authMap);
    }

    public static String toAuthStr(Set<String> auths) {
        Map authMap = new HashMap();
        authMap.put("roles", auths);
        return JSON.toJSONString(authMap);
    }

    /**
     * Null or empty input, or JSON without a "roles" value, yields an empty mutable list.
     * Otherwise the parsed value is cast to List<String> without a check.
     */
    public static List<String> getListAuthsFromStr(String auths) {
        List<String> roles = new ArrayList<String>();
        if (!StringUtils.isEmpty(auths)) {
            JSONObject jsonObject = JSON.parseObject(auths);
            if (null != jsonObject.get("roles")) {
                roles = (List<String>) jsonObject.get("roles");
            }
        }
        return roles;
    }

    public static Set<String> getSetAuthsFromStr(String auths) {
        return new HashSet<String>(getListAuthsFromStr(auths));
    }
}
