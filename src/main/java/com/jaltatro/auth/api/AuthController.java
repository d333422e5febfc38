/*
 * Exposes the /auth REST endpoints for users, tokens, systems, roles and permissions. Every
 * handler except token removal binds its request parameters, path variables or JSON body and
 * returns one service call's ResultDto unchanged. User and token endpoints go to AuthUserService,
 * system endpoints to AuthSystemService, role endpoints to AuthRoleService and permission
 * endpoints to AuthPermissionService. Many user, role and permission handlers pass null for one
 * service argument and leave its meaning to the service. Only token removal reads and deletes
 * Redis keys itself.
 */
package com.jaltatro.auth.api;

import com.jaltatro.auth.dto.ResultDto;
import com.jaltatro.auth.dto.SystemPermissionDto;
import com.jaltatro.auth.model.SystemModel;
import com.jaltatro.auth.model.SystemPermissionModel;
import com.jaltatro.auth.model.SystemRoleModel;
import com.jaltatro.auth.model.SystemUserModel;
import com.jaltatro.auth.model.TokenModel;
import com.jaltatro.auth.service.AuthPermissionService;
import com.jaltatro.auth.service.AuthRoleService;
import com.jaltatro.auth.service.AuthSystemService;
import com.jaltatro.auth.service.AuthUserService;
import com.jaltatro.auth.util.DigestMd5Utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 权限横块的api接口
 */
@RestController
@RequestMapping(value = "/auth")
public class AuthController {

    private AuthUserService authUserService;

    private AuthRoleService authRoleService;

    private AuthSystemService authSystemService;

    private AuthPermissionService authPermissionService;

    /**
     * Field-injected rather than taken by the constructor; only removeTokenFromRedis uses it.
     */
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * As the class's only constructor, Spring uses it to inject the four services, so the
     * controller cannot be created without all of them.
     */
    public AuthController(AuthUserService authUserService, AuthRoleService authRoleService, AuthSystemService authSystemService, AuthPermissionService authPermissionService) {
        this.authUserService = authUserService;
        this.authRoleService = authRoleService;
        this.authSystemService = authSystemService;
        this.authPermissionService = authPermissionService;
    }


    /**
     * @param username 用户名
     * @param password 密码
     * @return token
     * @Description token申请
     */
    @PostMapping(value = "/user/applyToken")
    public ResultDto<TokenModel> applyToken(
            @RequestParam(value = "username") String username,
            @RequestParam(value = "password") String password
    ) {
        // Both credentials are @RequestParam values, so they may come as form fields or in the
        // query string; both are required, and Spring rejects a request lacking either before this
        // runs.
        return authUserService.applyToken(username, password);
    }

    @PostMapping(value = "/user/refreshToken")
    public ResultDto<TokenModel> refreshToken(@RequestParam(value = "refreshToken") String refreshToken) {
        // The service's result is passed back as is; this handler adds no check of its own on the
        // refresh token.
        return authUserService.refreshToken(refreshToken);
    }

    @PostMapping(value = "/user/register")
    public ResultDto<SystemUserModel> registerSystemUser(@RequestBody SystemUserModel systemUserModel) {
        // The JSON body becomes the model, and null is passed as the service's second argument,
        // the same pattern the other user writes follow.
        return authUserService.registerSystemUser(systemUserModel, null);
    }

    @PutMapping(value = "/user/update")
    public ResultDto<SystemUserModel> updateSystemUser(@RequestBody SystemUserModel systemUserModel) {
        return authUserService.updateSystemUser(systemUserModel, null);
    }

    @PutMapping(value = "/user/updateUsername")
    public ResultDto<SystemUserModel> updateSystemUserUsername(
            @RequestParam(value = "originUsername") String originUsername,
            @RequestParam(value = "newUsername") String newUsername
    ) {
        return authUserService.updateSystemUserUsername(originUsername, newUsername, null);
    }

    @DeleteMapping(value = "/user/{username}")
    public ResultDto<String> deleteSystemUserByUsername(@PathVariable(value = "username") String username) {
        // The service deletes through a whole SystemUserModel, so a fresh one is built with only
        // the username set; e.g. DELETE /auth/user/alice hands over a model whose username is
        // alice and whose other fields keep their defaults.
        SystemUserModel systemUserModel = new SystemUserModel();
        systemUserModel.setUsername(username);
        return authUserService.deleteSystemUserByUsername(systemUserModel, null);
    }

    @GetMapping(value = "/user")
    public ResultDto<List<SystemUserModel>> findSystemUsers() {
        return authUserService.findSystemUsers(null);
    }

    @GetMapping(value = "/user/{username}")
    public ResultDto getSystemUsersByClientIdAndUsername(@PathVariable(value = "username") String username) {
        // Null fills the first argument and the path username the second; the return is an untyped
        // ResultDto.
        return authUserService.getSystemUsersByClientIdAndUsername(null, username);
    }

    @GetMapping(value = "/user/page")
    public ResultDto getPageSystemUsersByClientId(@RequestParam(value = "page") Integer page,
                                                  @RequestParam(value = "size") Integer size) {
        // page and size are required but not range-checked here, so values such as page=0 or a
        // negative size reach the service unchanged.
        return authUserService.getPageSystemUsersByClientId(null, page, size);
    }

    @PostMapping(value = "/system/register")
    public ResultDto registerSystem(@RequestBody SystemModel systemModel) {
        // System handlers pass their model or clientId straight through with no null argument,
        // unlike the user, role and permission handlers.
        return authSystemService.registerSystem(systemModel);
    }

    @PutMapping(value = "/system/update")
    public ResultDto updateSystem(@RequestBody SystemModel systemModel) {
        return authSystemService.updateSystem(systemModel);
    }

    @DeleteMapping(value = "/system/{clientId}")
    public ResultDto deleteSystem(@PathVariable(value = "clientId") String clientId) {
        return authSystemService.deleteSystem(clientId);
    }

    @GetMapping(value = "/system/{clientId}")
    public ResultDto findSystemByClientId(@PathVariable(value = "clientId") String clientId) {
        return authSystemService.findSystemByClientId(clientId);
    }

    @GetMapping(value = "/system")
    public ResultDto findAllSystems() {
        return authSystemService.findAllSystems();
    }

    @PostMapping(value = "/role/register")
    public ResultDto createRole(@RequestBody SystemRoleModel systemRoleModel) {
        return authRoleService.createRole(systemRoleModel);
    }

    @PutMapping(value = "/role/update")
    public ResultDto updateRole(@RequestBody SystemRoleModel systemRoleModel) {
        return authRoleService.updateRole(systemRoleModel);
    }

    @PutMapping(value = "/role/patch")
    public ResultDto patchRole(@RequestBody SystemRoleModel systemRoleModel) {
        return authRoleService.patchRole(systemRoleModel);
    }

    @DeleteMapping(value = "/role/{roleId}")
    public ResultDto deleteRole(@PathVariable(value = "roleId") String roleId) {
        return authRoleService.deleteRole(null, roleId);
    }

    @GetMapping(value = "/role/{roleId}")
    public ResultDto findRoleById(@PathVariable(value = "roleId") String roleId) {
        return authRoleService.findRoleById(null, roleId);
    }

    @GetMapping(value = "/role")
    public ResultDto findRolesByClientId() {
        return authRoleService.findRolesByClientId(null);
    }

    /**
     * Shares its Java name with the no-argument findRolesByClientId; Spring tells the two apart
     * only by URL, /role versus /role/type/{roleType}.
     */
    @GetMapping(value = "/role/type/{roleType}")
    public ResultDto findRolesByClientId(@PathVariable(value = "roleType") String roleType) {
        return authRoleService.findRolesByClientIdAndRoleType(null, roleType);
    }

    @GetMapping(value = "/role/page")
    public ResultDto findPageRolesByClientId(@RequestParam(value = "page") Integer page,
                                             @RequestParam(value = "size") Integer size) {
        return authRoleService.findPageRolesByClientId(null, page, size);
    }

    @GetMapping(value = "/role/page/type")
    public ResultDto findPageRolesByClientIdAndRoleType(@RequestParam(value = "page") Integer page,
                                                        @RequestParam(value = "size") Integer size,
                                                        @RequestParam(value = "roleType") String roleType) {
        // The service takes roleType before page and size, so the arguments are reordered from
        // their declaration order here.
        return authRoleService.findPageRolesByClientIdAndRoleType(null, roleType, page, size);
    }

    @PostMapping(value = "/permission/register")
    public ResultDto createPermission(@RequestBody SystemPermissionModel systemPermissionModel) {
        return authPermissionService.createPermission(systemPermissionModel);
    }

    @PutMapping(value = "/permission/update")
    public ResultDto updatePermission(@RequestBody SystemPermissionModel systemPermissionModel) {
        return authPermissionService.updatePermission(systemPermissionModel);
    }

    @PutMapping(value = "/permission/patch")
    public ResultDto patchPermission(@RequestBody SystemPermissionModel systemPermissionModel) {
        return authPermissionService.patchPermission(systemPermissionModel);
    }

    @PostMapping(value = "/permission/batch")
    public ResultDto batchSaveOrUpdatePermissions(@RequestBody SystemPermissionDto systemPermissionDto) {
        // The body is a SystemPermissionDto, not the SystemPermissionModel the single-permission
        // writes take, and all of it goes to the service in one call.
        return authPermissionService.batchSaveOrUpdatePermissions(systemPermissionDto);
    }

    @DeleteMapping(value = "/permission/{id}")
    public ResultDto deletePermission(@PathVariable(value = "id") String id) {
        return authPermissionService.deletePermission(null, id);
    }

    @GetMapping(value = "/permission/{id}")
    public ResultDto findById(@PathVariable(value = "id") String id) {
        return authPermissionService.findById(null, id);
    }

    @GetMapping(value = "/permission")
    public ResultDto<List<SystemPermissionModel>> findByClientId() {
        return authPermissionService.findByClientId(null);
    }

    @GetMapping(value = "/permission/page")
    public ResultDto findPageByClientId(@RequestParam(value = "page") Integer page,
                                        @RequestParam(value = "size") Integer size) {
        return authPermissionService.findPageByClientId(null, page, size);
    }

    @GetMapping(value = "/permission/type/{permissionType}")
    public ResultDto findByClientId(@PathVariable(value = "permissionType") String permissionType) {
        // findByClientId and findPageByClientId are each overloaded below; each overload is told
        // apart by its own path or by the extra permissionType parameter.
        return authPermissionService.findByClientIdAndPermissionType(null, permissionType);
    }

    @GetMapping(value = "/permission/page/type")
    public ResultDto findPageByClientId(@RequestParam(value = "page") Integer page,
                                        @RequestParam(value = "size") Integer size,
                                        @RequestParam(value = "permissionType") String permissionType) {
        return authPermissionService.findPageByClientIdAndPermissionType(null, permissionType, page, size);
    }

    /**
     * The path segment is used directly as the Redis key, so the caller must send that key, not
     * the raw token it points to.
     */
    @DeleteMapping(value = "/token/{token}")
    public ResultDto removeTokenFromRedis(@PathVariable(value = "token") String token) {
        // 只清除 AuthUserService 缓存的 token:key 是所存 token 的 md5
        String cachedToken = stringRedisTemplate.opsForValue().get(token);
        // The && chain short-circuits so delete runs last: it runs only when the key exists and
        // the md5 of its stored value equals the key. A key holding a value from some other use,
        // whose digest differs, stays in place and the call reports token值不存在.
        Boolean delete = cachedToken != null && token.equals(DigestMd5Utils.generateMd5Str(cachedToken)) && stringRedisTemplate.delete(token);
        if (delete) {
            return ResultDto.success("token值清除完毕");
        }
        // Reached both when the key is absent and when it fails the digest check; the response
        // does not tell the two apart.
        return ResultDto.error("token值不存在");
    }

}
