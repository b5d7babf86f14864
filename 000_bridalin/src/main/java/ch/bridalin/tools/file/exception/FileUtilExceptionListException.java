package ch.bridalin.tools.file.exception;

import java.util.List;

/**
 * Collects the failures of a file operation that goes on past its first failure.
 */
public class FileUtilExceptionListException extends Exception {

    public FileUtilExceptionListException(List<String> failures) {
        super(String.join("; ", failures));
    }
}
