/*
 * Checked exception, thrown when a node's level does not allow the element.
 */
package ch.bridalin.darc.exceptions;

public class MetadataElementIsNotAllowedException extends Exception {

    public MetadataElementIsNotAllowedException(String message) {
        super(message);
    }
}
