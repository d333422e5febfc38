/*
 * Adds a permission code to the Swagger notes of documented operations, through a Springfox
 * operation plugin that loads only when OperationBuilderPlugin is on the classpath. An operation
 * gets a code only when it has both an ApiOperation and a ScanPermission annotation. The code
 * joins the configured client id, HTTP method name and request mapping pattern with colons, and
 * then hashes that string with MD5. The inner plugin reads the AuthProperties injected into the
 * enclosing configuration.
 */
package com.jaltatro.auth.swagger;

import com.google.common.base.Optional;
import com.jaltatro.auth.annotation.ScanPermission;
import com.jaltatro.auth.config.AuthProperties;
import com.jaltatro.auth.util.DigestMd5Utils;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.OperationBuilderPlugin;
import springfox.documentation.spi.service.contexts.OperationContext;

/**
 * Swagger 插件配置：为带 ScanPermission 注解的接口在 notes 中追加权限编码
 */
@Configuration
@EnableConfigurationProperties({AuthProperties.class})
@ConditionalOnClass(OperationBuilderPlugin.class)
public class SwaggerPluginConfiguration {
    @Autowired
    private AuthProperties authProperties;

    // This inner class is not static, so it reaches authProperties through its enclosing
    // configuration instance. The order value sets where it runs among the other operation
    // plugins, which matters because it reads notes that earlier plugins may have set.
    @Component
    @Order(Ordered.HIGHEST_PRECEDENCE + 1010)
    class CustomSwaggerPlugin implements OperationBuilderPlugin {

        @Override
        public void apply(OperationContext operationContext) {
            List<ApiOperation> apiOperations = operationContext.findAllAnnotations(ApiOperation.class);
            if (apiOperations != null && apiOperations.size() > 0) {
                Optional<ScanPermission> annotation = operationContext.findAnnotation(ScanPermission.class);
                if (annotation.isPresent()) {
                    String clientId = authProperties.getClientId();
                    String methodType = operationContext.httpMethod().name();
                    String methodPath = operationContext.requestMappingPattern();
                    // For example, client "app", method GET and path "/users/{id}" give
                    // "app:GET:/users/{id}". The same client, method and path always yield the
                    // same code.
                    String originId = clientId + ":" + methodType + ":" + methodPath;
                    String md5Id = DigestMd5Utils.generateMd5Str(originId);
                    // 处理 notes 备注
                    String notes = operationContext.operationBuilder().build().getNotes();
                    if (StringUtils.isEmpty(notes)) {
                        operationContext.operationBuilder().notes("权限编码:" + md5Id);
                    } else {
                        operationContext.operationBuilder().notes(notes + "</br>权限编码:" + md5Id);
                    }
                }
            }
        }

        @Override
        public boolean supports(DocumentationType documentationType) {
            // The plugin applies to every documentation type.
            return true;
        }
    }
}
