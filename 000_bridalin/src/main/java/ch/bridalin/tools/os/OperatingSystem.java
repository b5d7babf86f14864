package ch.bridalin.tools.os;

import java.io.File;

/**
 * Facts about the running system, read from the JVM's system properties.
 */
public abstract class OperatingSystem {

    public static boolean isWindows() {
        return osName().startsWith("Windows");
    }

    public static boolean isMacOSX() {
        return osName().startsWith("Mac OS X");
    }

    public static boolean isLinux() {
        return osName().startsWith("Linux");
    }

    /**
     * The user's home folder with a trailing separator, so a relative path can be appended directly.
     */
    public static String userHome() {
        String home = System.getProperty("user.home");
        return home.endsWith(File.separator) ? home : home + File.separator;
    }

    public static String userName() {
        return System.getProperty("user.name");
    }

    public static String osName() {
        return System.getProperty("os.name");
    }

    public static String osVersion() {
        return System.getProperty("os.version");
    }
}
