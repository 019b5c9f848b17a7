package com.sun.deploy.resources;

import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of the library, from the bundle com/sun/deploy/resources/messages.properties.
 */
public class ResourceManager {

    /**
     * Loaded once when the class loads; a missing bundle makes the class fail to initialise.
     */
    private static ResourceBundle bundle =
            ResourceBundle.getBundle("com.sun.deploy.resources.messages");

    public static String getString(String key) {
        // A missing key throws MissingResourceException.
        return bundle.getString(key);
    }

    // the text with {0}, {1}... replaced by the arguments
    public static String getString(String key, Object... args) {
        // MessageFormat treats single quotes as quoting, so a literal quote must be doubled in the
        // text.
        return MessageFormat.format(getString(key), args);
    }

    public static String getMessage(String key) {
        return getString(key);
    }

    // the KeyEvent code named by the key's ".mnemonic" entry, such as VK_A
    public static int getMnemonic(String key) {
        try {
            // The entry must name a public static field of KeyEvent; a missing entry or an unknown
            // name gives VK_UNDEFINED.
            return KeyEvent.class.getField(getString(key + ".mnemonic")).getInt(null);
        } catch (Exception e) {
            return KeyEvent.VK_UNDEFINED;
        }
    }
}
