/*
 * Checked exception, thrown when levels.xml defines no element with that accessor name.
 */
package ch.bridalin.darc.exceptions;

public class MetadataElementIsNotDefinedException extends Exception {

    public MetadataElementIsNotDefinedException(String message) {
        super(message);
    }
}
