package com.jaltatro.auth.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * @Description: 扫描 classpath 目录下的全部类
 */
public class FileScanUtils {

    /**
     * @param dir classpath 的根目录
     * @return 目录下(含子目录)全部类的全限定名
     */
    public static Set<String> getFileProtocolClasses(String dir) {
        Path root = Paths.get(dir);
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(Files::isRegularFile)
                    .map(path -> toClassName(root.relativize(path).toString().replace('\\', '/')))
                    .filter(name -> name != null)
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param path 相对 classpath 根的路径,如 com/a/B.class
     * @return 类的全限定名,不是类(含 package-info、module-info)时为 null
     */
    static String toClassName(String path) {
        if (!path.endsWith(".class") || path.endsWith("package-info.class") || path.endsWith("module-info.class")) {
            return null;
        }
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
