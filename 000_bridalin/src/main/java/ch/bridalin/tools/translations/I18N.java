package ch.bridalin.tools.translations;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the program, from the resource bundle "translations" on the class path.
 */
public abstract class I18N {

    /**
     * The text for key; an unknown key is returned as it is.
     */
    public static String translate(String key) {
        try {
            return ResourceBundle.getBundle("translations").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
