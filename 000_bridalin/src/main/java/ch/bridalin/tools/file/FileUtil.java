package ch.bridalin.tools.file;

import ch.bridalin.tools.file.exception.FileUtilExceptionListException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public abstract class FileUtil {

    /**
     * The absolute form of the path, with "." and ".." resolved.
     */
    public static String asCanonicalFileName(String path) {
        return new File(path).getAbsoluteFile().toPath().normalize().toString();
    }

    /**
     * Copies a file or a whole folder to dst, replacing what is there and creating missing parent folders.
     */
    public static void copyToOverwriting(String src, String dst) throws IOException {
        Path source = Path.of(src);
        Path target = Path.of(dst);
        if (target.getParent() != null) Files.createDirectories(target.getParent());
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(copy);
                else Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Copies a file or folder into the folder, which is created when missing.
     */
    public static void copyToFolderOverwriting(String src, String folder) throws IOException {
        copyToOverwriting(src, folder + File.separator + new File(src).getName());
    }

    /**
     * The system's temp folder, ending with a separator.
     */
    public static String getTempFolder() {
        String temp = System.getProperty("java.io.tmpdir");
        return temp.endsWith(File.separator) ? temp : temp + File.separator;
    }

    /**
     * Deletes the file or folder, with all it holds, when the JVM exits.
     */
    public static void deleteOnExit(File file) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                delete(file.getPath());
            } catch (FileUtilExceptionListException e) {
                e.printStackTrace();
            }
        }));
    }

    /**
     * Deletes the file or folder with all it holds. A missing path is no error; the paths that could not be
     * deleted are reported together.
     */
    public static void delete(String path) throws FileUtilExceptionListException {
        List<String> failures = new ArrayList<>();
        delete(new File(path), failures);
        if (!failures.isEmpty()) throw new FileUtilExceptionListException(failures);
    }

    private static void delete(File file, List<String> failures) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) for (File child : children) delete(child, failures);
        if (!file.delete() && Files.exists(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            failures.add("Could not delete: '" + file + "'");
        }
    }

    /**
     * "abc.zip" gives "abc"; a name without extension is returned as it is.
     */
    public static String asFileNameWithoutExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > fileName.lastIndexOf(File.separatorChar) && dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Creates the folder empty, deleting what was there before.
     */
    public static void createFolderOverwriting(String path) throws FileUtilExceptionListException, IOException {
        delete(path);
        Files.createDirectories(Path.of(path));
    }

    /**
     * Replaces every character that is not allowed in a file name by '_'.
     */
    public static String asSafeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
