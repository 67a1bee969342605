/*
 * Serves appletresource URLs by parsing the codebase and the resource name out of the URL path. It
 * returns the bytes that AppletResourceLoader cached for them.
 */
package sun.net.www.protocol.appletresource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import sun.applet.AppletResourceLoader;

/*
 * The handler of "appletresource://host:port/<codebase>/+/<name>" URLs:
 * such a URL opens to the bytes that AppletResourceLoader cached from
 * an archive for <name> relative to <codebase>.
 */
public class Handler extends URLStreamHandler {
    protected URLConnection openConnection(URL u) {
        return new URLConnection(u) {
            public void connect() {
                // Nothing is fetched here; the lookup happens in getInputStream, so connect only
                // marks the connection as open.
                connected = true;
            }

            public InputStream getInputStream() throws IOException {
                String path = url.getPath();
                // The text between the leading / and /+/ becomes a base URL, and the text after
                // /+/ is resolved against it; the result is the URL used to look up the cached
                // bytes.
                int plus = path.indexOf("/+/");
                URL resource = new URL(new URL(path.substring(1, plus)),
                                       path.substring(plus + 3));
                InputStream in =
                    AppletResourceLoader.getLocalResourceStream(resource);
                // A name with no cached bytes is reported as a FileNotFoundException carrying the
                // full appletresource URL.
                if (in == null)
                    throw new FileNotFoundException(url.toString());
                return in;
            }
        };
    }
}
