/*
 * Checked exception with a message, declared by the setters of metadata values.
 */
package ch.bridalin.darc.exceptions;

public class MetadataElementValidatorException extends Exception {

    public MetadataElementValidatorException(String message) {
        super(message);
    }
}
