/*
 * Static wrappers that send info, debug and error messages to one shared slf4j logger named
 * "bridalin", which callers can also fetch directly.
 */
package ch.bridalin.tools.out;

import org.slf4j.LoggerFactory;

/**
 * The program's log, written through slf4j.
 */
public abstract class Logger {

    private static final org.slf4j.Logger Log = LoggerFactory.getLogger("bridalin");

    public static org.slf4j.Logger getLogger() {
        return Log;
    }

    public static void info(String message) {
        Log.info(message);
    }

    public static void debug(String message) {
        Log.debug(message);
    }

    public static void error(String message) {
        Log.error(message);
    }
}
