/*
 * Reads the cached bytes once, in the constructor, and lets the default toolkit decode them into
 * an image. Every ImageProducer call is forwarded to that image's producer, so consumers see an
 * ordinary decoded image.
 */
package sun.tools.jar;

import java.awt.Toolkit;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import sun.applet.AppletResourceLoader;

/*
 * A JarImageSource produces the image whose bytes AppletResourceLoader
 * has cached under a URL from an archive; the toolkit decodes them.
 */
public class JarImageSource implements ImageProducer {
    private ImageProducer source;

    public JarImageSource(URL url, String name, String mimeType) {
        // When nothing is cached for url, the toolkit is given zero bytes instead of null, so a
        // producer is still made and the empty data are left to the toolkit's decoder.
        byte[] data = new byte[0];
        try (InputStream in = AppletResourceLoader.getLocalResourceStream(url)) {
            if (in != null)
                data = in.readAllBytes();
        } catch (IOException e) {
            // The constructor declares no exceptions, so a read failure is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        source = Toolkit.getDefaultToolkit().createImage(data).getSource();
    }

    public void addConsumer(ImageConsumer ic) {
        source.addConsumer(ic);
    }

    public boolean isConsumer(ImageConsumer ic) {
        return source.isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        source.removeConsumer(ic);
    }

    public void startProduction(ImageConsumer ic) {
        source.startProduction(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        source.requestTopDownLeftRightResend(ic);
    }
}
