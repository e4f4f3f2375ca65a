package io.toro.integrate.core.util;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * commons-io's file helpers, with the checks the program adds.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    /**
     * Whether {@code path}, a URL's path (percent-encoded), lies under {@code parentDir}. A path
     * inside a jar ({@code file:/home/lib/x.jar!/META-INF/...}) counts by the jar's own location.
     */
    public static boolean isChildOf(String parentDir, String path) {
        if (parentDir == null || path == null) {
            return false;
        }
        int jarEntry = path.indexOf("!/");
        if (jarEntry != -1) {
            path = path.substring(0, jarEntry);
        }
        if (path.startsWith("file:")) {
            path = path.substring("file:".length());
        }
        Path parent = Paths.get(parentDir).toAbsolutePath().normalize();
        Path child = new File(URI.create(path).getPath()).toPath().toAbsolutePath().normalize();
        return !child.equals(parent) && child.startsWith(parent);
    }
}
