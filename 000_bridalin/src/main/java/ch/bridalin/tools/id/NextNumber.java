package ch.bridalin.tools.id;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A number that counts on across calls and runs, kept in a file.
 */
public abstract class NextNumber {

    private static Path FilePath;

    public static void initialize(String filePath) {
        FilePath = Path.of(filePath);
    }

    /**
     * Returns the number stored in the file and stores the next one.
     */
    public static synchronized String getString() throws Exception {
        long number = Long.parseLong(Files.readString(FilePath, StandardCharsets.UTF_8).trim());
        Files.writeString(FilePath, Long.toString(number + 1), StandardCharsets.UTF_8);
        return Long.toString(number);
    }
}
