/*
 * Checked exception, thrown when a Submitted node is set to SubmitRequested.
 */
package ch.bridalin.darc.exceptions;

public class CantSetSubmitStatusNotAllowedException extends Exception {

    public CantSetSubmitStatusNotAllowedException(String message) {
        super(message);
    }
}
