/*
 * Serves an in-memory auth server over HTTP. Systems, users, roles and permissions live in
 * per-client tables inside one map, and the CRUD endpoints route to shared create, replace,
 * remove, find, list and page helpers, which wrap results in a {code, msg, data, time} map with
 * code 200 or 500. Passwords are split off user bodies into their own map keyed by client and
 * username, so user lookups and lists return users without them. The token endpoint accepts either
 * a password grant, checked against the system's client secret and the password map, or a refresh
 * grant, checked against earlier issued refresh tokens. It then signs an HS256 JWT with the
 * configured key, listing the user's roles prefixed with ROLE_ as authorities. The check endpoint
 * verifies that signature and the exp claim and answers true or false, while the helpers and the
 * token, user and batch endpoints synchronize on the controller because the maps are plain HashMap
 * and LinkedHashMap.
 */
package com.jaltatro.authserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.MacSigner;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the remote OAuth2 auth server that the library calls: systems, users, roles and
 * permissions are kept in memory, and every answer is computed from them in the library's envelope
 * {code, msg, data, time}, code 200 on success and 500 when an item is missing or already there.
 * Access tokens are HS256 JWTs signed with the signing-key setting.
 */
@RestController
public class AuthServerController {

    /** "system/", "user/{clientId}", "role/{clientId}", "permission/{clientId}" to items by id. */
    private final Map<String, Map<String, Map<String, Object>>> tables = new HashMap<>();

    /** "{clientId}/{username}" to password; passwords are never sent back. */
    private final Map<String, Object> passwords = new HashMap<>();

    /** Refresh token to {clientId, username}. */
    private final Map<String, String[]> refreshTokens = new HashMap<>();

    private final ObjectMapper objectMapper;

    private final MacSigner signer;

    public AuthServerController(ObjectMapper objectMapper, @Value("${signing-key}") String signingKey) {
        this.objectMapper = objectMapper;
        this.signer = new MacSigner(signingKey);
    }

    @PostMapping("/oauth/token")
    public synchronized Map<String, Object> token(@RequestParam Map<String, String> params) throws JsonProcessingException {
        String[] owner = null;
        if ("password".equals(params.get("grant_type"))) {
            Map<String, Object> system = table("system/").get(params.get("client_id"));
            Object password = passwords.get(params.get("client_id") + "/" + params.get("username"));
            if (system != null && Objects.equals(system.get("clientSecret"), params.get("client_secret"))
                    && password != null && password.equals(params.get("password"))) {
                owner = new String[]{params.get("client_id"), params.get("username")};
            }
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            owner = refreshTokens.get(params.get("refresh_token"));
        }
        Map<String, Object> user = owner == null ? null : table("user/" + owner[0]).get(owner[1]);
        if (user == null) {
            Map<String, Object> refused = new LinkedHashMap<>();
            refused.put("code", 401);
            refused.put("msg", "用户名、密码、客户端或refresh_token不正确");
            refused.put("error", "invalid_grant");
            return refused;
        }

        List<String> authorities = new ArrayList<>();
        Object roles = user.get("roles");
        if (roles instanceof Collection) {
            ((Collection<?>) roles).forEach(role -> authorities.add("ROLE_" + role));
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("user_name", owner[1]);
        claims.put("client_id", owner[0]);
        claims.put("scope", Collections.singletonList("all"));
        claims.put("authorities", authorities);
        claims.put("exp", System.currentTimeMillis() / 1000 + 3600);
        claims.put("jti", UUID.randomUUID().toString());
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, owner);

        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", JwtHelper.encode(objectMapper.writeValueAsString(claims), signer).getEncoded());
        token.put("token_type", "bearer");
        token.put("refresh_token", refreshToken);
        token.put("expires_in", 3599);
        token.put("scope", "all");
        return token;
    }

    @PostMapping("/check_token")
    public Map<String, Object> checkToken(@RequestParam String token) {
        boolean valid;
        try {
            Map<?, ?> claims = objectMapper.readValue(JwtHelper.decodeAndVerify(token, signer).getClaims(), Map.class);
            valid = ((Number) claims.get("exp")).longValue() > System.currentTimeMillis() / 1000;
        } catch (RuntimeException | IOException e) {
            valid = false;
        }
        return ok(valid);
    }

    @PostMapping("/user")
    public synchronized Map<String, Object> registerUser(@RequestBody Map<String, Object> user) {
        Object password = user.remove("password");
        Map<String, Object> answer = create("user/" + user.get("clientId"), user.get("username"), user);
        if (succeeded(answer)) {
            passwords.put(user.get("clientId") + "/" + user.get("username"), password);
        }
        return answer;
    }

    @PutMapping("/user")
    public synchronized Map<String, Object> updateUser(@RequestBody Map<String, Object> user) {
        Object password = user.remove("password");
        Map<String, Object> answer = replace("user/" + user.get("clientId"), user.get("username"), user, false);
        if (succeeded(answer) && password != null) {
            passwords.put(user.get("clientId") + "/" + user.get("username"), password);
        }
        return answer;
    }

    @PutMapping("/user/{clientId}/{originUsername}/{newUsername}")
    public synchronized Map<String, Object> renameUser(@PathVariable String clientId, @PathVariable String originUsername,
                                                       @PathVariable String newUsername) {
        Map<String, Map<String, Object>> users = table("user/" + clientId);
        if (!users.containsKey(originUsername) || users.containsKey(newUsername)) {
            return fail("用户" + originUsername + "不存在或用户" + newUsername + "已存在");
        }
        Map<String, Object> user = users.remove(originUsername);
        user.put("username", newUsername);
        users.put(newUsername, user);
        passwords.put(clientId + "/" + newUsername, passwords.remove(clientId + "/" + originUsername));
        return ok(user);
    }

    @DeleteMapping("/user")
    public synchronized Map<String, Object> deleteUser(@RequestBody Map<String, Object> user) {
        passwords.remove(user.get("clientId") + "/" + user.get("username"));
        return remove("user/" + user.get("clientId"), user.get("username"));
    }

    @GetMapping("/user/{clientId}")
    public Map<String, Object> findUsers(@PathVariable String clientId) {
        return ok(list("user/" + clientId, null, null));
    }

    @GetMapping("/user/{clientId}/{username}")
    public Map<String, Object> findUser(@PathVariable String clientId, @PathVariable String username) {
        return find("user/" + clientId, username);
    }

    @GetMapping("/user/page")
    public Map<String, Object> pageUsers(@RequestParam Map<String, String> params) {
        return page(list("user/" + params.get("clientId"), null, null), params);
    }

    @PostMapping("/system")
    public Map<String, Object> registerSystem(@RequestBody Map<String, Object> system) {
        return create("system/", system.get("clientId"), system);
    }

    @PutMapping("/system")
    public Map<String, Object> updateSystem(@RequestBody Map<String, Object> system) {
        return replace("system/", system.get("clientId"), system, false);
    }

    @DeleteMapping("/system/{clientId}")
    public Map<String, Object> deleteSystem(@PathVariable String clientId) {
        return remove("system/", clientId);
    }

    @GetMapping("/system/{clientId}")
    public Map<String, Object> findSystem(@PathVariable String clientId) {
        return find("system/", clientId);
    }

    @GetMapping("/system/all")
    public Map<String, Object> findSystems() {
        return ok(list("system/", null, null));
    }

    /** Roles and permissions answer the same calls; kind is "role" or "permission". */
    @PostMapping("/{kind:role|permission}")
    public Map<String, Object> createItem(@PathVariable String kind, @RequestBody Map<String, Object> item) {
        item.putIfAbsent("id", UUID.randomUUID().toString());
        return create(kind + "/" + item.get("clientId"), item.get("id"), item);
    }

    @PutMapping("/{kind:role|permission}")
    public Map<String, Object> updateItem(@PathVariable String kind, @RequestBody Map<String, Object> item) {
        return replace(kind + "/" + item.get("clientId"), item.get("id"), item, false);
    }

    @PutMapping("/{kind:role|permission}/patch")
    public Map<String, Object> patchItem(@PathVariable String kind, @RequestBody Map<String, Object> item) {
        return replace(kind + "/" + item.get("clientId"), item.get("id"), item, true);
    }

    @PostMapping("/permission/batch")
    public synchronized Map<String, Object> batchPermissions(@RequestBody Map<String, Object> batch) {
        List<Map<String, Object>> saved = new ArrayList<>();
        for (Object each : (Collection<?>) batch.get("permissions")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> permission = (Map<String, Object>) each;
            permission.putIfAbsent("id", UUID.randomUUID().toString());
            table("permission/" + batch.get("clientId")).put(permission.get("id").toString(), permission);
            saved.add(permission);
        }
        return ok(saved);
    }

    @DeleteMapping("/{kind:role|permission}/{clientId}/{id}")
    public Map<String, Object> deleteItem(@PathVariable String kind, @PathVariable String clientId, @PathVariable String id) {
        return remove(kind + "/" + clientId, id);
    }

    @GetMapping("/{kind:role|permission}/{clientId}/{id}")
    public Map<String, Object> findItem(@PathVariable String kind, @PathVariable String clientId, @PathVariable String id) {
        return find(kind + "/" + clientId, id);
    }

    @GetMapping("/{kind:role|permission}/{clientId}")
    public Map<String, Object> findItems(@PathVariable String kind, @PathVariable String clientId) {
        return ok(list(kind + "/" + clientId, null, null));
    }

    @GetMapping("/{kind:role|permission}/type/{clientId}/{type}")
    public Map<String, Object> findItemsByType(@PathVariable String kind, @PathVariable String clientId, @PathVariable String type) {
        return ok(list(kind + "/" + clientId, kind + "Type", type));
    }

    @GetMapping("/{kind:role|permission}/page")
    public Map<String, Object> pageItems(@PathVariable String kind, @RequestParam Map<String, String> params) {
        return page(list(kind + "/" + params.get("clientId"), null, null), params);
    }

    @GetMapping("/{kind:role|permission}/page/type")
    public Map<String, Object> pageItemsByType(@PathVariable String kind, @RequestParam Map<String, String> params) {
        return page(list(kind + "/" + params.get("clientId"), kind + "Type", params.get(kind + "Type")), params);
    }

    private Map<String, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    private synchronized Map<String, Object> create(String table, Object id, Map<String, Object> item) {
        if (id == null || table(table).containsKey(id.toString())) {
            return fail(id + "已存在或未指定");
        }
        table(table).put(id.toString(), item);
        return ok(item);
    }

    private synchronized Map<String, Object> replace(String table, Object id, Map<String, Object> item, boolean patch) {
        Map<String, Object> old = table(table).get(String.valueOf(id));
        if (old == null) {
            return fail(id + "不存在");
        }
        if (patch) {
            item.forEach((key, value) -> {
                if (value != null) {
                    old.put(key, value);
                }
            });
        } else {
            table(table).put(id.toString(), item);
        }
        return ok(table(table).get(id.toString()));
    }

    private synchronized Map<String, Object> remove(String table, Object id) {
        return table(table).remove(String.valueOf(id)) == null ? fail(id + "不存在") : ok(id);
    }

    private synchronized Map<String, Object> find(String table, Object id) {
        Map<String, Object> item = table(table).get(String.valueOf(id));
        return item == null ? fail(id + "不存在") : ok(item);
    }

    /** The table's items, only those whose field equals value when a field is given. */
    private synchronized List<Map<String, Object>> list(String table, String field, String value) {
        return table(table).values().stream()
                .filter(item -> field == null || Objects.equals(String.valueOf(item.get(field)), value))
                .collect(Collectors.toList());
    }

    /** page counts from 1 and defaults to 1; size defaults to 10. */
    private static Map<String, Object> page(List<Map<String, Object>> items, Map<String, String> params) {
        int page = Integer.parseInt(params.getOrDefault("page", "1"));
        int size = Integer.parseInt(params.getOrDefault("size", "10"));
        int from = Math.min(items.size(), Math.max(0, (page - 1) * size));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("content", items.subList(from, Math.min(items.size(), from + size)));
        data.put("total", items.size());
        data.put("page", page);
        data.put("size", size);
        return ok(data);
    }

    private static boolean succeeded(Map<String, Object> answer) {
        return Integer.valueOf(200).equals(answer.get("code"));
    }

    private static Map<String, Object> ok(Object data) {
        return envelope(200, "操作成功", data);
    }

    private static Map<String, Object> fail(String msg) {
        return envelope(500, msg, null);
    }

    private static Map<String, Object> envelope(int code, String msg, Object data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("code", code);
        envelope.put("msg", msg);
        envelope.put("data", data);
        envelope.put("time", System.currentTimeMillis());
        return envelope;
    }
}
