/*
 * Checked exception with a message, declared by the setters of metadata values.
 */
package ch.bridalin.darc.exceptions;

public class MetadataElementAllowedValuesException extends Exception {

    public MetadataElementAllowedValuesException(String message) {
        super(message);
    }
}
