/*
 * Wraps a verifying JarInputStream. getNextEntry advances through the archive and records each
 * entry, reads go through the filter stream to the current entry, and the other methods report the
 * manifest, its digests and who signed each entry. Callers read each entry to its end before
 * calling getVerifiedSignatures, because a JarEntry reports code signers only once it has been
 * fully read.
 */
package sun.tools.jar;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.Identity;
import java.security.KeyManagementException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/*
 * A JarVerifierStream reads a JAR archive entry by entry and checks the
 * signatures of a signed archive: once an entry has been read to its end,
 * the signers whose signature of it verified are known.
 */
public class JarVerifierStream extends FilterInputStream {
    private JarInputStream jar;
    private Vector entries = new Vector();  // the entries read so far
    private Vector blocks = new Vector();   // their signature block entries

    public JarVerifierStream(InputStream in) throws IOException {
        // Passing true makes JarInputStream check each entry against the signatures as it is read;
        // the same stream is kept as jar to reach its JarInputStream methods.
        super(new JarInputStream(in, true));
        jar = (JarInputStream)this.in;
    }

    public ZipEntry getNextEntry() throws IOException {
        JarEntry entry = jar.getNextJarEntry();
        if (entry != null) {
            entries.addElement(entry);
            // The name is upper-cased before matching, so META-INF/signer.rsa counts as a block
            // just as META-INF/SIGNER.RSA does; names in subfolders of META-INF never match.
            if (entry.getName().toUpperCase()
                    .matches("META-INF/[^/]+\\.(DSA|RSA|EC)"))
                blocks.addElement(entry);
        }
        return entry;
    }

    /* The signature block entries of the archive, or null where it has none. */
    public Enumeration getBlocks() {
        // Callers must test for null rather than expect an empty enumeration.
        return blocks.isEmpty() ? null : blocks.elements();
    }

    public Manifest getManifest() {
        return jar.getManifest();
    }

    /* Each entry's name to its digest, as the manifest lists it. */
    public Hashtable getNameToHash() {
        Hashtable hashes = new Hashtable();
        Manifest manifest = jar.getManifest();
        if (manifest == null)
            return hashes;
        for (Map.Entry<String, Attributes> e : manifest.getEntries().entrySet()) {
            for (Map.Entry<Object, Object> a : e.getValue().entrySet()) {
                // Any attribute ending in -Digest counts, such as SHA-256-Digest; where an entry
                // lists several, a later one overwrites an earlier one and only one stays.
                if (a.getKey().toString().endsWith("-Digest"))
                    hashes.put(e.getKey(), a.getValue());
            }
        }
        return hashes;
    }

    /*
     * Each entry's name to a Vector of the Identity of every signer whose
     * signature of that entry verified, for the entries read to their end.
     */
    public Hashtable getVerifiedSignatures() throws IOException {
        Hashtable ids = new Hashtable();
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            JarEntry entry = (JarEntry)e.nextElement();
            CodeSigner[] signers = entry.getCodeSigners();
            // Entries not yet read to their end, and unsigned ones, have no signers and are left
            // out of the table.
            if (signers == null)
                continue;
            Vector v = new Vector();
            for (CodeSigner signer : signers) {
                X509Certificate cert = (X509Certificate)
                    signer.getSignerCertPath().getCertificates().get(0);
                try {
                    v.addElement(new SignerIdentity(cert));
                } catch (KeyManagementException ex) {
                    // The KeyManagementException is wrapped so the method declares only
                    // IOException.
                    throw new IOException(ex);
                }
            }
            ids.put(entry.getName(), v);
        }
        return ids;
    }

    /* A signer, named after its certificate's subject, with its public key. */
    static class SignerIdentity extends Identity {
        SignerIdentity(X509Certificate cert) throws KeyManagementException {
            super(cert.getSubjectX500Principal().getName());
            setPublicKey(cert.getPublicKey());
        }
    }
}
