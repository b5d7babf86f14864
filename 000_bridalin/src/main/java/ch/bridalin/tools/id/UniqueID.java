package ch.bridalin.tools.id;

import java.util.UUID;

public abstract class UniqueID {

    public static String getString() {
        return UUID.randomUUID().toString();
    }

    /**
     * A unique string that is a valid XML ID: it starts with a letter.
     */
    public static String getXML() {
        return "ID" + getString();
    }
}
