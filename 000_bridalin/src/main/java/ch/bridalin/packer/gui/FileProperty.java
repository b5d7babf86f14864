package ch.bridalin.packer.gui;

import java.io.File;

/**
 * The file of a SIP that a view shows.
 */
public class FileProperty {

    private final File file;

    public FileProperty(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
