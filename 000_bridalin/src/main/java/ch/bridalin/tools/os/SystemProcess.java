package ch.bridalin.tools.os;

/**
 * Starts programs of the operating system.
 */
public abstract class SystemProcess {

    /**
     * Opens a file or folder with the program the desktop assigns to it.
     */
    public static void openExternally(String path) throws Exception {
        String[] command;
        if (OperatingSystem.isWindows()) command = new String[] {"explorer", path};
        else if (OperatingSystem.isMacOSX()) command = new String[] {"open", path};
        else command = new String[] {"xdg-open", path};
        new ProcessBuilder(command).inheritIO().start();
    }
}
