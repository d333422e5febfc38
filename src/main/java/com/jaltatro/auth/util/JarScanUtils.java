package com.jaltatro.auth.util;

import java.util.Collections;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * @Description: 扫描 jar 包中的全部类,Spring Boot 可执行 jar 取 BOOT-INF/classes 下的类
 */
public class JarScanUtils {

    private static final String BOOT_CLASSES = "BOOT-INF/classes/";

    /**
     * @param jar classpath 根所在的 jar
     * @return jar 中应用自身全部类的全限定名
     */
    public static Set<String> getJarProtocolClasses(JarFile jar) {
        return Collections.list(jar.entries()).stream()
                .map(entry -> entry.getName().startsWith(BOOT_CLASSES) ? entry.getName().substring(BOOT_CLASSES.length()) : entry.getName())
                .filter(name -> !name.startsWith("BOOT-INF/") && !name.startsWith("META-INF/"))
                .map(FileScanUtils::toClassName)
                .filter(name -> name != null)
                .collect(Collectors.toSet());
    }
}
