/*
 * The message is built at construction from the handler shared by all instances, whose base key is
 * appletioexception; for example, key x is read as appletioexception.x and arg fills its {0}.
 */
package sun.applet;

import java.io.IOException;

/*
 * An IOException of the applet class loader, whose message is
 * looked up by key and formatted with one argument.
 */
public class AppletIOException extends IOException {
    private static AppletMessageHandler messageHandler =
        new AppletMessageHandler("appletioexception");

    public AppletIOException(String key, Object arg) {
        super(messageHandler.getMessage(key, arg));
    }
}
