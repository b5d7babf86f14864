package ch.bridalin.aipcreatorETH.admin;

/**
 * Used for Version and Release control
 *
 * This class uses the major.minor.revision number scheme, e.g. 1.1.0
 */
public abstract class Version {
    public static final String Product = "AIPCreatorETH";
    public static final String Number = "1.3.8";
    public static final String LastChange = "31.01.2017";

    /**
     * Prints only the version number, so a script can read it straight from standard output.
     */
    public static void main(String[] args) {
        System.out.println(Number);
    }

}
