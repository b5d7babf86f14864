/*
 * Prints an object, or "null", on its own line to standard output.
 */
package ch.bridalin.tools.out;

public abstract class Tracer {

    public static void trace(Object object) {
        System.out.println(object);
    }
}
