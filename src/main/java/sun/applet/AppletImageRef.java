/*
 * The image is held only softly through Ref; once the collector clears it, get() calls
 * reconstitute, which asks the default toolkit for the image at url again.
 */
package sun.applet;

import java.awt.Toolkit;
import java.net.URL;

import sun.misc.Ref;

/*
 * A Ref to the image at a URL, loaded again from the URL when needed.
 */
class AppletImageRef extends Ref {
    URL url;

    AppletImageRef(URL url) {
        this.url = url;
    }

    public Object reconstitute() {
        return Toolkit.getDefaultToolkit().createImage(url);
    }
}
