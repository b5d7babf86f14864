/*
 * Writes one zip archive from several files and folders. It first finds the deepest folder that
 * holds all the given paths, then walks each path and stores every non-folder entry under its path
 * relative to that folder.
 */
package ch.bridalin.tools.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class Zipper {

    /**
     * Zips the files and folders into zipPath. The entries are named relative to the common parent folder of
     * the paths: "sip/mets.xml" and "sip/Root/a.txt" become "mets.xml" and "Root/a.txt".
     */
    public static void zip(String[] paths, String zipPath) throws IOException {
        Path base = null;
        for (String path : paths) {
            Path parent = Path.of(path).toAbsolutePath().normalize().getParent();
            while (base != null && !parent.startsWith(base)) base = base.getParent();
            if (base == null) base = parent;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : paths) {
                try (Stream<Path> files = Files.walk(Path.of(path).toAbsolutePath().normalize())) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        // Folders get no entries of their own, so an empty folder is not stored.
                        if (Files.isDirectory(file)) continue;
                        // Separators become '/' as zip entry names require, on every platform.
                        zip.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
                        Files.copy(file, zip);
                        zip.closeEntry();
                    }
                }
            }
        }
    }
}
