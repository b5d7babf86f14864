package ch.bridalin.converter;

import ch.bridalin.tools.file.PropertyFile;

import java.io.File;

/**
 * Where OpenOffice, which converts documents, is installed: locally in each platform's standard place, or
 * remotely at a path set in config/packer.properties.
 */
public abstract class OOConverter {

    public static boolean isInstalledLocallyForWindows() {
        return new File("C:\\Program Files (x86)\\OpenOffice 4\\program\\soffice.exe").exists();
    }

    public static boolean isInstalledLocallyForOSX() {
        return new File("/Applications/OpenOffice.app").exists();
    }

    public static boolean isInstalledLocallyForLinux() {
        return new File("/opt/openoffice4/program/soffice").exists();
    }

    public static String getRemotePathForWindows() {
        return PropertyFile.get("converter.remotePath.Windows", "");
    }

    public static String getRemotePathForOSX() {
        return PropertyFile.get("converter.remotePath.OSX", "");
    }

    public static String getRemotePathForLinux() {
        return PropertyFile.get("converter.remotePath.Linux", "");
    }
}
