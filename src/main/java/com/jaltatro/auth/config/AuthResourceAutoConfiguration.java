/*
 * Wires the auth client into a Spring context. It builds a JWT converter and a Redis-backed token
 * store from AuthProperties, one shared RestTemplate, the four remote services that call the auth
 * server with the client id, URL and key, and the controllers that use those services. Most beans
 * carry @ConditionalOnMissingBean, so an application's own bean of the same type takes the place
 * of the default. When authentication.enable is set, the nested resource-server configuration
 * plugs in the token store and writes JSON bodies for authentication and access failures. Outside
 * dev mode it also creates an initial admin user if the lookup does not find one, and maps each
 * scanned permission onto a method-and-path rule.
 */
package com.jaltatro.auth.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltatro.auth.api.ApiController;
import com.jaltatro.auth.api.AuthController;
import com.jaltatro.auth.dto.ResultDto;
import com.jaltatro.auth.model.SystemUserModel;
import com.jaltatro.auth.service.AuthPermissionService;
import com.jaltatro.auth.service.AuthRoleService;
import com.jaltatro.auth.service.AuthSystemService;
import com.jaltatro.auth.service.AuthUserService;
import com.jaltatro.auth.swagger.SwaggerPluginConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableConfigurationProperties(AuthProperties.class)
@EnableAsync
@Import({AuthAnnotationConfiguration.class, SwaggerPluginConfiguration.class})
public class AuthResourceAutoConfiguration {


    private static final Logger logger = LoggerFactory.getLogger(AuthResourceAutoConfiguration.class);
    // Bound from configuration by @EnableConfigurationProperties. Every bean below, and the nested
    // security configuration, reads its keys, URLs and flags from here.
    @Autowired
    private AuthProperties authProperties;


    // Verifies and decodes JWTs with the signing key from the properties. Tokens signed with any
    // other key fail to read, and the entry point below then answers with code 403.
    @Bean
    @ConditionalOnMissingBean
    public JwtAccessTokenConverter accessTokenConverter() {
        JwtAccessTokenConverter jwtAccessTokenConverter = new JwtAccessTokenConverter();
        jwtAccessTokenConverter.setSigningKey(authProperties.getSigningKey());
        return jwtAccessTokenConverter;
    }

    // Wraps the converter above in the store that resolves each incoming token value through Redis
    // before decoding it.
    @Bean
    @ConditionalOnMissingBean
    public JwtTokenStore jwtTokenStore() {
        return new CustomJwtTokenStore(accessTokenConverter());
    }


    @Bean
    @ConditionalOnMissingBean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    // Each service receives the shared RestTemplate plus the auth server URL and key. The user,
    // role and permission services also get the client id, and only the user service gets the
    // client secret.
    @Bean
    @ConditionalOnMissingBean
    public AuthSystemService authSystemService() {
        return new AuthSystemService(restTemplate(), authProperties.getAuthUrl(), authProperties.getAuthKey());
    }


    @Bean
    @ConditionalOnMissingBean
    public AuthUserService authUserService() {
        return new AuthUserService(restTemplate(), authProperties.getClientId(), authProperties.getClientSecret(), authProperties.getAuthUrl(), authProperties.getAuthKey());
    }

    @Bean
    @ConditionalOnMissingBean
    public AuthRoleService authRoleService() {
        return new AuthRoleService(restTemplate(), authProperties.getClientId(), authProperties.getAuthUrl(), authProperties.getAuthKey());
    }

    @Bean
    @ConditionalOnMissingBean
    public AuthPermissionService authPermissionService() {
        return new AuthPermissionService(restTemplate(), authProperties.getClientId(), authProperties.getAuthUrl(), authProperties.getAuthKey());
    }


    // Created only when authentication.enableScanPermission is true. matchIfMissing = false means
    // that an absent property leaves it off. Its @PostConstruct scan runs as soon as the bean is
    // built.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "authentication", name = "enableScanPermission", matchIfMissing = false)
    public ScanPermissionComponent scanPermissionComponent() {
        return new ScanPermissionComponent(authProperties, authPermissionService());
    }


    @Bean
    @ConditionalOnMissingBean
    public AuthController authController() {
        return new AuthController(authUserService(), authRoleService(), authSystemService(), authPermissionService());
    }


    // Unlike the beans above, this one has no missing-bean condition, so it is always registered.
    @Bean
    public ApiController apiController() {
        return new ApiController();
    }


    // Active only when authentication.enable is true. It turns on the OAuth2 resource-server
    // filter and prePost method-security annotations. As an inner class it reads authProperties
    // and calls the bean methods of the enclosing configuration.
    @Configuration
    @EnableResourceServer
    @ConditionalOnProperty(prefix = "authentication", name = "enable", matchIfMissing = false)
    @EnableGlobalMethodSecurity(prePostEnabled = true)
    class CustomAuthConfigruation extends ResourceServerConfigurerAdapter {

        // 未开启权限扫描时没有该组件,为 null
        @Autowired(required = false)
        private ScanPermissionComponent scanPermissionComponent;

        /**
         * Tokens are read through the Redis-backed store. The access-denied handler covers callers
         * that are authenticated but lack a role a rule requires. The entry point covers requests
         * whose authentication is missing or failed.
         */
        @Override
        public void configure(ResourceServerSecurityConfigurer resources) throws Exception {
            resources.tokenStore(jwtTokenStore())
                    .accessDeniedHandler((request, response, accessDeniedException) -> {
                        response.setContentType("application/json;charset=utf-8");
                        ObjectMapper om = new ObjectMapper();
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("code", "403");
                        map.put("path", request.getRequestURI());
                        map.put("msg", "权限不足,请与管理员联系");
                        om.writeValue(response.getOutputStream(), map);
                    }).authenticationEntryPoint((request, response, authException) -> {
                response.setContentType("application/json;charset=utf-8");
                ObjectMapper om = new ObjectMapper();
                Map<String, String> map = new HashMap<String, String>();
                map.put("path", request.getRequestURI());
                // A token that could not be decoded or verified arrives with an
                // InvalidTokenException as the cause. Such a request gets code 403 and a
                // token-invalid message, while a request with no usable credentials gets code 401.
                // Both codes are carried in the JSON body alongside the request path.
                if (authException.getCause() instanceof InvalidTokenException) {
                    map.put("code", "403");
                    map.put("msg", "token无效,请确定token是否正确");
                } else {
                    map.put("code", "401");
                    map.put("msg", "需要认证才可以访问");
                }
                om.writeValue(response.getOutputStream(), map);
            });
        }


        @Override
        public void configure(HttpSecurity http) throws Exception {
            // With CSRF checks off, POST, PUT and DELETE calls that carry only a bearer token are
            // not rejected for lacking a CSRF token.
            http.csrf()
                    .disable();


            // In dev mode every path is open, and no admin user is created and no permission rules
            // are added.
            if (authProperties.isDev()) {
                http
                        .authorizeRequests()
                        .antMatchers("/**")
                        .permitAll();
            } else {
                // 超级管理员的角色
                String superAdminRole = authProperties.getClientId() + "_admin";
                AuthUserService authUserService = authUserService();


                // The lookup runs synchronously while security is being configured, so startup
                // waits for the auth server. For client id shop the user name is shopadmin and the
                // role is shop_admin. Only a reply with code 200 counts as the user already
                // existing.
                ResultDto adminDto = authUserService.getSystemUsersByClientIdAndUsername(authProperties.getClientId(), authProperties.getClientId() + "admin");
                if (adminDto != null && adminDto.getCode() == 200) {
                    // 说明已经存在，不予处理
                } else {
                    // 创建初始化的超级管理员[clientID admin]
                    new Thread(() -> {
                        // Registration runs on its own thread, so startup does not wait for it.
                        // The new user holds the <clientId>_admin role, which every scanned rule
                        // below also accepts.
                        SystemUserModel systemUserModel = new SystemUserModel();
                        systemUserModel.setUsername(authProperties.getClientId() + "admin");
                        systemUserModel.setClientId(authProperties.getClientId());
                        Map<String, String> customInfo = new HashMap<>();
                        customInfo.put("info", "系统初始化的超级管理员");
                        systemUserModel.setCustomInfo(customInfo);
                        systemUserModel.setRoles(new HashSet<>(Arrays.asList(superAdminRole)));
                        // The password is a random UUID with its hyphens stripped, which leaves 32
                        // hex characters, cut to the first 6. It appears only in the log line
                        // below and in the registration request.
                        String password = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 6);
                        logger.info("系统初始化用户[" + authProperties.getClientId() + "admin],密码为:[" + password + "],请牢记！！！");
                        systemUserModel.setPassword(password);
                        authUserService.registerSystemUser(systemUserModel, null);
                    }).start();
                }

                // 遍历扫描到的权限,配置到对应的请求上,超级管理员拥有全部权限


                if (scanPermissionComponent != null) {
                    // Entries have the form <id>:<METHOD>:<path>, as built by
                    // ScanPermissionComponent. Only strings that split into exactly three parts
                    // are used, so a path containing ":" is skipped. For example,
                    // <id>:GET:/user/list gives the role <id>, the method GET and the pattern
                    // /user/list.
                    Set<String> allPermission = scanPermissionComponent.getAllPermission();
                    if (allPermission != null && allPermission.size() > 0) {
                        allPermission.stream().forEach((permission) -> {
                            String[] split = permission.split(":");
                            if (split != null && split.length == 3) {
                                String permissionId = split[0];
                                String methodType = split[1];
                                String methodValue = split[2];

                                try {
                                    // Every rule admits either the permission's own id role or the
                                    // super-admin role. hasAnyRole adds the ROLE_ prefix, so the
                                    // user's granted authority must be ROLE_<id> or
                                    // ROLE_<clientId>_admin.
                                    switch (methodType) {
                                        case "GET":
                                            http
                                                    .authorizeRequests()
                                                    .antMatchers(HttpMethod.GET, methodValue)
                                                    .hasAnyRole(permissionId, superAdminRole);
                                            break;
                                        case "POST":
                                            http
                                                    .authorizeRequests()
                                                    .antMatchers(HttpMethod.POST, methodValue)
                                                    .hasAnyRole(permissionId, superAdminRole);
                                            break;
                                        case "PUT":
                                            http
                                                    .authorizeRequests()
                                                    .antMatchers(HttpMethod.PUT, methodValue)
                                                    .hasAnyRole(permissionId, superAdminRole);
                                            break;
                                        case "DELETE":
                                            http
                                                    .authorizeRequests()
                                                    .antMatchers(HttpMethod.DELETE, methodValue)
                                                    .hasAnyRole(permissionId, superAdminRole);
                                            break;
                                        case "PATCH":
                                            http
                                                    .authorizeRequests()
                                                    .antMatchers(HttpMethod.PATCH, methodValue)
                                                    .hasAnyRole(permissionId, superAdminRole);
                                            break;
                                        case "HEAD":
                                            http
                                                    .authorizeRequests()
                                                    .antMatchers(HttpMethod.HEAD, methodValue)
                                                    .hasAnyRole(permissionId, superAdminRole);
                                            break;
                                        case "TRACE":
                                            http
                                                    .authorizeRequests()
                                                    .antMatchers(HttpMethod.TRACE, methodValue)
                                                    .hasAnyRole(permissionId, superAdminRole);
                                            break;
                                        case "OPTIONS":
                                            http
                                                    .authorizeRequests()
                                                    .antMatchers(HttpMethod.OPTIONS, methodValue)
                                                    .hasAnyRole(permissionId, superAdminRole);
                                            break;
                                        // A method name outside the eight listed ones makes the
                                        // rule apply to the path under every HTTP method.
                                        default:
                                            http
                                                    .authorizeRequests()
                                                    .antMatchers(methodValue)
                                                    .hasAnyRole(permissionId, superAdminRole);
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }


                // Added last because Spring Security checks matchers in registration order, and
                // anyRequest must come after the specific path rules. Any request that matches no
                // scanned rule is let through without authentication.
                http
                        .authorizeRequests()
                        .anyRequest()
                        .permitAll();
            }


        }


    }


}
