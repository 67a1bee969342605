/*
 * A plain holder whose package-level fields the loader reads directly; it does no work of its own.
 */
package sun.applet;

import java.security.Identity;

/*
 * The raw bytes of a class preloaded from an archive, kept by the
 * AppletClassLoader until the class is defined, with the identities
 * of those who signed it in the archive (null for none).
 */
public class AppletClassEntry {
    byte[] classBuf;
    /**
     * start and len locate the class bytes inside classBuf, from index start through start + len -
     * 1.
     */
    int start;
    int len;
    Identity[] ids;

    AppletClassEntry(byte[] classBuf, int start, int len, String className,
                     Identity[] ids) {
        this.classBuf = classBuf;
        this.start = start;
        this.len = len;
        this.ids = ids;
    }
}
