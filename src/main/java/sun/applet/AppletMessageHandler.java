/*
 * The bundle is loaded once for all handlers when the class initializes, and each instance only
 * prefixes the keys it is given with its own base key.
 */
package sun.applet;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/*
 * An AppletMessageHandler gives the messages of one part of the applet
 * loader: each is looked up as baseKey + "." + key in the resource bundle
 * sun.applet.resources.messages, and the arguments are formatted into it.
 */
class AppletMessageHandler {
    private static ResourceBundle rb =
        ResourceBundle.getBundle("sun.applet.resources.messages");
    private String baseKey;

    AppletMessageHandler(String baseKey) {
        this.baseKey = baseKey;
    }

    String getMessage(String key) {
        // For base key appletioexception and key x this reads appletioexception.x;
        // ResourceBundle.getString throws MissingResourceException when the key is absent.
        return rb.getString(baseKey + "." + key);
    }

    String getMessage(String key, Object arg) {
        // The looked-up text is a MessageFormat pattern, so arg replaces {0}; the two-argument
        // form below fills {0} and {1}.
        return MessageFormat.format(getMessage(key), new Object[] {arg});
    }

    String getMessage(String key, Object arg1, Object arg2) {
        return MessageFormat.format(getMessage(key), new Object[] {arg1, arg2});
    }
}
