package com.jaltatro.auth;

import com.jaltatro.auth.model.PermissionDto;
import com.jaltatro.auth.service.AuthPermissionService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class AuthPermissionServiceTest extends LibraryContext {

    @Autowired
    private AuthPermissionService authPermissionService;

    /** a has the children b and x, where x is stored nowhere; b has c; d stands alone. */
    @BeforeEach
    void storedPermissions() {
        authServer.expect(requestTo(AUTH + "/permission/host")).andRespond(withSuccess("{\"code\":200,\"data\":["
                + "{\"id\":\"a\",\"permissionName\":\"A\",\"subPermissions\":[\"b\",\"x\"]},"
                + "{\"id\":\"b\",\"permissionName\":\"B\",\"subPermissions\":[\"c\"]},"
                + "{\"id\":\"c\",\"permissionName\":\"C\"},{\"id\":\"d\",\"permissionName\":\"D\"}]}", MediaType.APPLICATION_JSON));
    }

    private static String describe(Collection<PermissionDto> nodes) {
        return nodes.stream().map(node -> node.getId() + ":" + node.getLabel() + describe(node.getChildren()))
                .sorted().collect(Collectors.joining(",", "[", "]"));
    }

    @Test
    void buildsThePermissionTreeFromSubPermissions() {
        List<PermissionDto> tree = authPermissionService.findPermissionTree();
        assertEquals("[a:A[b:B[c:C[]]],d:D[]]", describe(tree));
    }

    @Test
    void parsesEachPathIntoARowLabellingAnUnstoredIdByItself() {
        List<String> rows = authPermissionService.parseToList("sys").stream()
                .map(row -> row.get("title") + ":" + IntStream.range(1, row.size())
                        .mapToObj(level -> ((PermissionDto) row.get("" + level)).getLabel()).collect(Collectors.joining(">")))
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("sys:A>B>C", "sys:A>x", "sys:D"), rows);
    }
}
