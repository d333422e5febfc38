/*
 * Runs once at startup. It lists the compiled classes under the classpath root, keeps the
 * controllers, and records one permission for each HTTP method mapped by a public handler that
 * carries @ScanPermission. Each permission id is the MD5 of clientId:METHOD:path. The id, method
 * and path go into allPermission as id:METHOD:path, and the security configuration turns these
 * into route rules. That configuration receives this bean only after @PostConstruct has filled the
 * set. Full permission models are sent to the auth server in a single batch on a background thread
 * once the scan ends.
 */
package com.jaltatro.auth.config;

import com.jaltatro.auth.annotation.ScanPermission;
import com.jaltatro.auth.dto.ResultDto;
import com.jaltatro.auth.dto.SystemPermissionDto;
import com.jaltatro.auth.model.SystemPermissionModel;
import com.jaltatro.auth.service.AuthPermissionService;
import com.jaltatro.auth.util.DigestMd5Utils;
import com.jaltatro.auth.util.FileScanUtils;
import com.jaltatro.auth.util.JarScanUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

// 扫描加了@ScanPermission注解的接口权限,并异步上传至认证服务器

public class ScanPermissionComponent {


    private static Logger logger = LoggerFactory.getLogger(ScanPermissionComponent.class);


    private AuthProperties authProperties;


    private AuthPermissionService authPermissionService;

    /**
     * Holds strings of the form md5Id:METHOD:fullPath. As a set, two handlers producing the same
     * string leave one entry. It is filled only inside dealData, and the getter hands out this
     * same set, not a copy.
     */
    public volatile Set<String> allPermission = new HashSet<>();

    public Set<String> getAllPermission() {
        return allPermission;
    }

    public ScanPermissionComponent(AuthProperties authProperties, AuthPermissionService authPermissionService) {
        this.authProperties = authProperties;
        this.authPermissionService = authPermissionService;
    }

    /**
     * getResource("/") gives the classpath root. Its protocol is file when the app runs from a
     * directory of classes and jar when it runs from a packaged jar. Any other protocol leaves
     * classSet null, so nothing is scanned or uploaded.
     */
    @PostConstruct
    public void dealData() {
        String clientId = authProperties.getClientId();
        Set<String> classSet = null;
        URL resource = this.getClass().getResource("/");
        if ("file".equals(resource.getProtocol())) {
            try {
                // The file part of the URL is percent-encoded (a space appears as %20), so it is
                // decoded as UTF-8 before the directory is walked.
                classSet = FileScanUtils.getFileProtocolClasses(URLDecoder.decode(resource.getFile(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if ("jar".equals(resource.getProtocol())) {
            JarFile jarFile = null;
            try {
                // For a jar root, the classes are listed from the jar file behind the URL's
                // connection.
                jarFile = ((JarURLConnection) (resource.openConnection())).getJarFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            classSet = JarScanUtils.getJarProtocolClasses(jarFile);
        }

        // A null or empty class list means no permissions, no upload, and an allPermission that
        // stays empty.
        if (classSet != null && classSet.size() > 0) {
            SystemPermissionDto systemPermissionDto = new SystemPermissionDto();
            systemPermissionDto.setClientId(clientId);
            List<SystemPermissionModel> permissionModels = new ArrayList<>();
            for (String className : classSet) {
                // DoubleCheck 处理的是controller且加了scanpermission注解
                Class<?> itemClass = null;
                try {
                    itemClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                // Only the first value of a class-level @RequestMapping serves as the prefix, and
                // the prefix is empty without one. With @RequestMapping("/user") on the class and
                // @GetMapping("/list") on a method, the stored path is /user/list.
                String itemRequestPrefix = "";
                if (null != itemClass.getAnnotation(Controller.class) || null != itemClass.getAnnotation(RestController.class)) {
                    RequestMapping itemRequestMapping = AnnotationUtils.getAnnotation(itemClass, RequestMapping.class);
                    if (itemRequestMapping != null && itemRequestMapping.value() != null && itemRequestMapping.value().length > 0) {
                        itemRequestPrefix = itemRequestMapping.value()[0];
                    }
                    // getMethods returns public methods, including inherited ones, so a non-public
                    // handler is never registered even if it is annotated.
                    Method[] methods = itemClass.getMethods();
                    for (Method method : methods) {
                        ScanPermission annotation = method.getAnnotation(ScanPermission.class);
                        if (annotation != null) {
                            String methodType = "";
                            String methodValue = "";

                            // GetMapping
                            if (method.getAnnotation(GetMapping.class) != null) {
                                String[] value = AnnotationUtils.getAnnotation(method, GetMapping.class).value();
                                methodType = "GET";
                                if (value != null && value.length > 0) {
                                    methodValue = value[0];
                                }
                                // With client id shop, GET and /user/list, the id is the MD5 of
                                // shop:GET:/user/list. allPermission then gets
                                // <md5>:GET:/user/list, and the model's path is GET:/user/list,
                                // without the id. The id stays the same across restarts while the
                                // client id, method and path do not change.
                                String originGetId = clientId + ":" + methodType + ":" + itemRequestPrefix + methodValue;
                                String md5GetId = DigestMd5Utils.generateMd5Str(originGetId);
                                allPermission.add(md5GetId + ":" + methodType + ":" + itemRequestPrefix + methodValue);
                                permissionModels.add(assemblePermission(annotation, md5GetId, methodType + ":" + itemRequestPrefix + methodValue));

                            }
                            // PostMapping
                            else if (method.getAnnotation(PostMapping.class) != null) {
                                String[] value = AnnotationUtils.getAnnotation(method, PostMapping.class).value();
                                methodType = "POST";
                                if (value != null && value.length > 0) {
                                    methodValue = value[0];
                                }
                                String originPostId = clientId + ":" + methodType + ":" + itemRequestPrefix + methodValue;
                                String md5PostId = DigestMd5Utils.generateMd5Str(originPostId);
                                allPermission.add(md5PostId + ":" + methodType + ":" + itemRequestPrefix + methodValue);
                                permissionModels.add(assemblePermission(annotation, md5PostId, methodType + ":" + itemRequestPrefix + methodValue));

                            }
                            // PatchMapping
                            else if (method.getAnnotation(PatchMapping.class) != null) {
                                String[] value = AnnotationUtils.getAnnotation(method, PatchMapping.class).value();
                                methodType = "PATCH";
                                if (value != null && value.length > 0) {
                                    methodValue = value[0];
                                }
                                String originPatchId = clientId + ":" + methodType + ":" + itemRequestPrefix + methodValue;
                                String md5PatchId = DigestMd5Utils.generateMd5Str(originPatchId);
                                allPermission.add(md5PatchId + ":" + methodType + ":" + itemRequestPrefix + methodValue);
                                permissionModels.add(assemblePermission(annotation, md5PatchId, methodType + ":" + itemRequestPrefix + methodValue));

                            }
                            // PutMapping
                            else if (method.getAnnotation(PutMapping.class) != null) {
                                String[] value = AnnotationUtils.getAnnotation(method, PutMapping.class).value();
                                methodType = "PUT";
                                if (value != null && value.length > 0) {
                                    methodValue = value[0];
                                }
                                String originPutId = clientId + ":" + methodType + ":" + itemRequestPrefix + methodValue;
                                String md5PutId = DigestMd5Utils.generateMd5Str(originPutId);
                                allPermission.add(md5PutId + ":" + methodType + ":" + itemRequestPrefix + methodValue);
                                permissionModels.add(assemblePermission(annotation, md5PutId, methodType + ":" + itemRequestPrefix + methodValue));

                            }
                            // DeleteMapping
                            else if (method.getAnnotation(DeleteMapping.class) != null) {
                                String[] value = AnnotationUtils.getAnnotation(method, DeleteMapping.class).value();
                                methodType = "DELETE";
                                if (value != null && value.length > 0) {
                                    methodValue = value[0];
                                }


                                String originDeleteId = clientId + ":" + methodType + ":" + itemRequestPrefix + methodValue;
                                String md5DeleteId = DigestMd5Utils.generateMd5Str(originDeleteId);
                                allPermission.add(md5DeleteId + ":" + methodType + ":" + itemRequestPrefix + methodValue);
                                permissionModels.add(assemblePermission(annotation, md5DeleteId, methodType + ":" + itemRequestPrefix + methodValue));

                            }
                            //RequestMapping
                            else if (method.getAnnotation(RequestMapping.class) != null) {
                                // This branch is reached only for a directly placed
                                // @RequestMapping. Unlike the shortcut mappings, it may name
                                // several HTTP methods or none.
                                RequestMapping requestMapping = AnnotationUtils.getAnnotation(method, RequestMapping.class);
                                // 未指定请求方法时,按全部请求方法登记
                                String[] value = requestMapping.value();
                                if (value != null && value.length > 0) {
                                    methodValue = value[0];
                                }
                                RequestMethod[] methodTypes = requestMapping.method();
                                // Each declared method gives its own id and entry, so method =
                                // {GET, POST} yields two permissions for the same path.
                                if (methodTypes.length > 0) {
                                    for (int i = 0; i < methodTypes.length; i++) {
                                        methodType = methodTypes[i].name();
                                        String originRequestId = clientId + ":" + methodType + ":" + itemRequestPrefix + methodValue;
                                        String md5RequestId = DigestMd5Utils.generateMd5Str(originRequestId);
                                        allPermission.add(md5RequestId + ":" + methodType + ":" + itemRequestPrefix + methodValue);
                                        permissionModels.add(assemblePermission(annotation, md5RequestId, methodType + ":" + itemRequestPrefix + methodValue));
                                    }
                                } else {
                                    // With no method declared, eight permissions are recorded, one
                                    // for each method that has its own case in the security
                                    // configuration's switch.
                                    String[] requestMethods = new String[]{"GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "TRACE", "OPTIONS"};
                                    for (int i = 0; i < requestMethods.length; i++) {
                                        methodType = requestMethods[i];
                                        String originRequestId = clientId + ":" + methodType + ":" + itemRequestPrefix + methodValue;
                                        String md5RequestId = DigestMd5Utils.generateMd5Str(originRequestId);
                                        allPermission.add(md5RequestId + ":" + methodType + ":" + itemRequestPrefix + methodValue);
                                        permissionModels.add(assemblePermission(annotation, md5RequestId, methodType + ":" + itemRequestPrefix + methodValue));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The batch is sent only after the whole scan, on a new thread, so startup does not
            // wait for the auth server. A reply with code 200 logs the returned data. Any other
            // reply, or null, is logged as an error.
            systemPermissionDto.setPermissions(permissionModels);
            new Thread(() -> {
                logger.info(".............开始异步上传..........");
                ResultDto resultDto = authPermissionService.batchSaveOrUpdatePermissions(systemPermissionDto);
                if (resultDto != null && resultDto.getCode() == 200) {
                    logger.info("..............异步上传至认证服务器权限信息成功....................");
                    logger.info("上传信息如下:{}", resultDto.getData());
                } else {
                    logger.error("服务传递来错误:{}", resultDto == null ? null : resultDto.getData());
                }

            }).start();
        }
    }


    /**
     * Builds the model sent to the auth server. The path argument is METHOD:path without the id.
     * Sub-permissions are copied into a set, which drops duplicates, or set to null when the
     * annotation lists none. The permission type is always back.
     */
    private SystemPermissionModel assemblePermission(ScanPermission scanPermission, String md5Id, String path) {

        SystemPermissionModel systemPermissionModel = new SystemPermissionModel();
        systemPermissionModel.setClientId(authProperties.getClientId());
        if (scanPermission.subPermissions() != null && scanPermission.subPermissions().length > 0) {
            systemPermissionModel.setSubPermissions(new HashSet<String>(Arrays.asList(scanPermission.subPermissions())));
        } else {
            systemPermissionModel.setSubPermissions(null);
        }
        systemPermissionModel.setPermissionDesc(scanPermission.permissionDesc());
        systemPermissionModel.setPermissionName(scanPermission.permissionName());
        systemPermissionModel.setId(md5Id);
        systemPermissionModel.setPermissionPath(path);
        systemPermissionModel.setPermissionType("back");

        return systemPermissionModel;
    }


}
