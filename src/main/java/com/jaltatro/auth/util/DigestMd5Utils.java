/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the digest as lowercase hex, or null if
 * the encoding is unavailable.
 */
package com.jaltatro.auth.util;

import java.io.UnsupportedEncodingException;

import org.springframework.util.DigestUtils;

public class DigestMd5Utils {
    public static String generateMd5Str(String originStr) {
        try {
            return DigestUtils.md5DigestAsHex(originStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
