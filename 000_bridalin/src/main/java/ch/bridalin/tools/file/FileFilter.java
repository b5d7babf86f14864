package ch.bridalin.tools.file;

import java.io.File;
import java.io.FilenameFilter;

public abstract class FileFilter {

    /**
     * Accepts SIPs: folders holding a mets.xml, and .zip files.
     */
    public static final FilenameFilter SIPs = (folder, name) ->
            new File(folder, name + File.separator + "mets.xml").isFile() || name.toLowerCase().endsWith(".zip");
}
