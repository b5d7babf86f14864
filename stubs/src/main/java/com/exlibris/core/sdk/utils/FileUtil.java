// Stand-in for the Rosetta deposit SDK, which no package registry serves: only the members AIPCreatorETH calls.
package com.exlibris.core.sdk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

    /** Writes the text to the file in UTF-8. */
    public static void writeFile(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
