package com.jaltatro.auth;

import com.jaltatro.auth.util.AuthUtils;
import com.jaltatro.auth.util.DigestMd5Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AuthUtilsTest {

    @Test
    void roleStringsRoundTripAndMd5IsHex() {
        assertEquals(Arrays.asList("a", "b"), AuthUtils.getListAuthsFromStr(AuthUtils.toAuthStr("a", "b")));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), AuthUtils.getSetAuthsFromStr(AuthUtils.toAuthStr(Arrays.asList("a", "b", "a"))));
        assertEquals(Collections.singleton("c"), AuthUtils.getSetAuthsFromStr(AuthUtils.toAuthStr(Collections.singleton("c"))));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestMd5Utils.generateMd5Str("abc"));
    }

    @Test
    void emptyTextOrNoRolesGivesNoRoles() {
        assertEquals(Collections.emptyList(), AuthUtils.getListAuthsFromStr(""));
        assertEquals(Collections.emptyList(), AuthUtils.getListAuthsFromStr("{\"other\":[]}"));
    }
}
