package ch.bridalin.tools.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's settings in ./config/packer.properties.
 */
public abstract class PropertyFile {

    private static final String Path = "./config/packer.properties";

    /**
     * The value of the key, or the default where the file or the key is missing.
     */
    public static String get(String key, String defaultValue) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(Path)) {
            properties.load(in);
        } catch (IOException e) {
            return defaultValue;
        }
        return properties.getProperty(key, defaultValue);
    }
}
