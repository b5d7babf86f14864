/*
 * Checked exception that wraps a cause, such as a failed post action instantiation.
 */
package ch.bridalin.darc.exceptions;

public class MetadataElementSetterPostActionException extends Exception {

    public MetadataElementSetterPostActionException(Exception cause) {
        super(cause);
    }
}
