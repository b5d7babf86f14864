/*
 * Holds the ETH build's product name, version number and last-change text as constants; main
 * prints only the version number.
 */
package ch.bridalin.packerETH.admin;

public abstract class Version {

    public static final String Product     = "bridalin packer";
    public static final String Number      = "ETH" + "2.4.11a";
    public static final String LastChange  =         "31.01.2017";


    /**
     * Prints the version number to System.out.
     */
    public static void main(String[] args) {
        System.out.println(Number);
    }

}
