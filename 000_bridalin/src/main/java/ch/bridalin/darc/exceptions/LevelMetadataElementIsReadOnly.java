/*
 * Checked exception with a message, declared by the setters of metadata values.
 */
package ch.bridalin.darc.exceptions;

public class LevelMetadataElementIsReadOnly extends Exception {

    public LevelMetadataElementIsReadOnly(String message) {
        super(message);
    }
}
