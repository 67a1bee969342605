/*
 * Reads applet JAR archives and caches their contents in static tables keyed by each entry's
 * absolute URL, resolved against the codebase, then answers later resource lookups from those
 * caches or from the network. loadJar reads each entry fully and classifies it by META-INF name or
 * by sniffing its bytes. It stores raw bytes and content type through putLocalResource, builds
 * images and audio clips, and passes class files to AppletClassLoader.defineClassFromBytes. After
 * all entries are read, verified signer identities are attached to class entries that are still
 * pending. Because the caches are static, all instances share them, and image lookups create empty
 * references on demand.
 */
package sun.applet;

import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Identity;
import java.security.IdentityScope;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

import sun.misc.Ref;
import sun.tools.jar.JarImageSource;
import sun.tools.jar.JarVerifierStream;

/*
 * The AppletResourceLoader class is a special-purpose resource loader.
 * It is used to load special data types stored as resource from some 
 * URL.  When a JAR archive is loaded, the images, audio clips, classes
 * and other data it contains are cached, and the class entries are
 * handed to the AppletClassLoader.  Given a resource, AppletResourceLoader
 * returns the cached data or fetches it from the applet's codebase.
 */
public
class AppletResourceLoader {
    /**
     * Receives class bytes from loadJar and supplies the codebase that resource names are resolved
     * against.
     */
    AppletClassLoader loader;
    IdentityScope scope;
    /*
     * Caches for preloaded objects retrieved by getResource...().
     */
    private static Hashtable imgHash = new Hashtable();
    /**
     * URL to AppletAudioClip, filled from JAR audio entries or on the first getAudioClip for a
     * URL.
     */
    private static Hashtable audioHash = new Hashtable();
    /**
     * resourceHash maps URL to raw bytes and mimeHash maps URL to content type; putLocalResource
     * writes both, and resetLocalResources clears both.
     */
    private static Hashtable resourceHash  = new Hashtable();
    private static Hashtable mimeHash  = new Hashtable();
  
    static boolean debug = false;
    static boolean verboseResourceLoading = false;
   
    private void verbose(String s) {
    	if (verboseResourceLoading)
	    System.out.println(s);
    }
  
    static void debug(String s) {
    	if (debug)
	    System.out.println(s);
    }

    /**
     * The stack trace is printed only when debug is set, but the message line is printed in every
     * case.
     */
    static void debug(String msg, Throwable e) {
    	if (debug)
            e.printStackTrace();
	System.out.println("sun.applet.AppletResourceLoader:::" + msg);
    }
  
    /* 
     * Creates an AppletResourceLoader.
     */
    public AppletResourceLoader(AppletClassLoader loader) {
    	this.loader = loader; 
    	scope = IdentityScope.getSystemScope();
    }
  
    /*
     * Load a JAR file relative to the codebase and fill the appropriate hashtables.
     */
    void loadJar(URL codebase, String jar) throws IOException {
	// The relative JAR name is resolved against the codebase before its stream is opened and read.
	loadJar(codebase, new URL(codebase, jar).openStream());
    }
    
    /* 
     * loadJar -- read each entry of the archive, cache it by type and
     * apply the verified signatures to the class entries.
     */
    public void loadJar(URL codebase, InputStream in) throws IOException {
	// Maps entry name to cached object; it is used only afterwards to match signature names to
	// class entries.
	Hashtable hashTable = new Hashtable();
	JarVerifierStream jar = null;

	try {	  
	    jar = new JarVerifierStream(in);

	    ZipEntry zipEntry = null;
	    byte[] buffer = new byte[2048];
	    while ((zipEntry = jar.getNextEntry()) != null) {
		String filename = zipEntry.getName();

		// Entries that resolve outside the codebase are not cached.
		if (!new URL(codebase, filename).toExternalForm().startsWith(
		    new URL(codebase, "./").toExternalForm()))
		    continue;

		// Only META-INF names are classified by name; every other entry gets null here and is
		// sniffed below.
		String manifestType = guessManifestType(filename);

		Object item = null;

                byte[] content;
                {
                    // Read the entire resource into a byte array so we can
                    // reuse it to quickly construct input streams in many
                    // cases.

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    {
                        int len;
                        // Reads until the current entry's data ends; the 2048-byte buffer is
                        // reused for every entry.
                        while ((len = jar.read(buffer)) > 0) {
                            baos.write(buffer, 0, len);
                        }
                    }
                    content = baos.toByteArray();
                }

		if (manifestType == null) {
                    ByteArrayInputStream bais =
                        new ByteArrayInputStream(content);
		    // Content sniffing reports class files as application/java-vm, which is how they reach
		    // the class branch below.
		    manifestType =
			URLConnection.guessContentTypeFromStream(bais);
		}

		// The fallback type keeps later startsWith calls from seeing null, and it matches none of
		// the specific branches, so such entries become generic byte resources.
		if (manifestType == null) {
		    // Now we have no choice but to assume that it's
		    // some kind of binary data "blob", such as a Java
		    // class file.
		    manifestType="input-stream/input-stream";
		}

		debug("loading " + filename + " (most likely guessed mime-type: "
		    + manifestType + ")");
		if (manifestType.startsWith("image")) {
		    putLocalResource(new URL(codebase, filename), content,
		      manifestType);
                    // The image is also cached in imgHash, so later getImage calls for this URL
                    // return it.
                    item = createImage(
			content, codebase, filename, manifestType);
		} else if (manifestType.startsWith("audio")) {
		    URL url = new URL(codebase, filename);
		    putLocalResource(url, content, manifestType);

		    AppletAudioClip audio = new AppletAudioClip(content);

		    audioHash.put(url, audio);
		    item = audio;
		} else if (manifestType.startsWith("application/java-vm")) {
		    // Cache the class bytes so the class loader can define
		    // the class when it is first requested.

		    putLocalResource(new URL(codebase, filename), content,
			manifestType);

		    // Drops the last six characters and turns slashes into dots, so "pkg/Foo.class"
		    // becomes "pkg.Foo".
		    String classname = filename.substring(0,
		         filename.length() - 6).replace('/', '.');
		    // Defining the class is deferred; the entry waits in the loader's rawClasses until the
		    // class is first requested.
		    AppletClassEntry classEntry = loader.defineClassFromBytes(
			classname, content, 0, content.length);
		    item = classEntry;

		} else if (manifestType.equals("manifest/manifest") ||
                    manifestType.equals("manifest/signature-bin")) {
		    // Manifest and binary signature entries are not cached.
		} else {
		    // For other data files within the jarfile
		    // keep the bytes as a local resource
		    putLocalResource(new URL(codebase, filename), content,
		      manifestType);

		    // Entries typed manifest/signature-asc also end up here, because only the two types
		    // above are skipped.
		    item = new ByteArrayInputStream(content);
		}

		// Skipped manifest entries leave item null and so can never receive signers.
		if (item != null) {
		    hashTable.put(filename, item);
		}
	    }

	    Enumeration blocks = jar.getBlocks();
	    jar.getNameToHash();
	    jar.getManifest();

	    // Signatures are applied only when the verifier found signature blocks; otherwise class
	    // entries stay unsigned.
	    if (blocks != null) {
		Hashtable ids = jar.getVerifiedSignatures();

		signObjects(ids, hashTable);

	    } else {
		debug("BLOCK is null");
	    }

	} catch (IOException e) {
	    debug("IOException loading archive: " + e);
            e.printStackTrace();
            // The exception is logged and rethrown; the finally block closes the verifier stream
            // on every path.
            throw e;
        } finally { 
	    debug("Closing jar input stream");
	    if (jar != null) {
		jar.close();
    	    }
        }   // finally
    }
  
 
  /**
   * ids maps entry name to a Vector of Identity objects, which is copied into an array for each
   * signed name.
   */
  private void signObjects(Hashtable ids, Hashtable hashtable) {
    for (Enumeration e = ids.keys(); e.hasMoreElements();) {
	String name = (String)e.nextElement();
	Vector v = (Vector)ids.get(name);
	Object item = hashtable.get(name);

	Identity[] certs = new Identity[v.size()];
	v.copyInto(certs);

	// Only class entries are signed, and only while this exact entry is still pending in
	// rawClasses. Defining a class removes its entry, so a class defined before signing gets no
	// signers.
	if (item instanceof AppletClassEntry) {
	    // The signers are set on the class when AppletClassLoader
	    // defines it from this entry.
	    AppletClassEntry theClass = (AppletClassEntry)item;
	    AppletClassEntry ref;
	    if (((ref = (AppletClassEntry)
		loader.rawClasses.get(theClass)) != null)
		&& (ref == theClass)) {
		// The loader passes these identities to setSigners when it defines the class.
		ref.ids = certs;
	    }
	}
    }
  }
  
  /**
   * For example, "/meta-inf/x.dsa" becomes "META-INF/X.DSA" and returns signature-bin.
   * "META-INF/X.SF" returns signature-asc. Names outside META-INF return null.
   */
  String guessManifestType(String name) {
    name = name.toUpperCase();
    if (name.startsWith("/")) name = name.substring(1);
    if (!name.startsWith("META-INF/")) return null;
    if (name.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
      return "manifest/manifest";
    } else if (name.endsWith("DSA") || name.endsWith("PK7") 
               || name.endsWith("PGP")) {
      return "manifest/signature-bin";
    } else if (name.endsWith("SF")) {
      return "manifest/signature-asc";
    } else return null;
  }

   /*
    * Returns an AudioClip object given the URL.
    * Note: This URL may or may not be local.  
    */

    public static synchronized AudioClip getAudioClip(URL url) {
        // The connect permission check runs before the cache is consulted, so a cached clip is
        // also denied to callers without permission.
        SecurityManager security = System.getSecurityManager();
        if (security != null)
            security.checkConnect(url.getHost(), url.getPort());

	Object audio = audioHash.get(url);
	if (audio == null) 
	    audioHash.put(url, (audio = new AppletAudioClip(url)));
	return (AudioClip)audio;
    }

    /*
     * Returns an Image object using some previously loaded hashtable data.
     */
    Image createImage(byte[] data, URL codebase, 
      String filename, String manifestType) throws MalformedURLException {
	debug("creating image: " + filename);

	// The data argument is not read here; the image source receives only the URL and the content
	// type.
	URL url = new URL(codebase, filename);
	JarImageSource src = new JarImageSource(url,
	    "bufferedinputstream", manifestType);

	Image image = Toolkit.getDefaultToolkit().createImage(src);
	AppletImageRef ref = new AppletImageRef(url);
	ref.setThing(image);
	imgHash.put(url, ref);
	return image;
    }

   /*
    * Returns an Image object given the URL, whether synchronous or not.
    * Note: This URL may or may not be local and the object is retrieved
    * synchronously (which means if it doesn't exist, the thread will
    * block).
    */
    public static synchronized Image getImage(URL url) {
	// getImageRef always returns a reference, creating an empty AppletImageRef for an unseen URL;
	// the image comes from its get().
	AppletImageRef ref = (AppletImageRef)getImageRef(url);
	return (Image)ref.get();
    }

    public static synchronized Ref getImageRef(URL url) {
	AppletImageRef ref = (AppletImageRef)imgHash.get(url);
	 if (ref == null) {
 	    imgHash.put(url, (ref = new AppletImageRef(url)));
   	}
   	return ref;
    }

    public static void flushImages() {
	// Replaces the table rather than clearing it; references already handed out stay usable.
	imgHash = new Hashtable();
    }
  
    /*
     * Store the preloaded classes and resources in hashtables.
     */
    void putLocalResource(URL url, 
      byte[] data,
      String contentType) {

	// Both tables use the same URL key, so a content type found in mimeHash has bytes stored
	// alongside it.
	resourceHash.put (url, data);
	mimeHash.put (url, contentType);
    }
  
    public static synchronized Object getLocalResource(URL url) {
	Object audioClip = null;

	Object o = mimeHash.get(url);
	if (o == null) return null;

	String contentType = (String)o;

	// An audio entry returns its cached clip. If no clip is cached, the code continues to the
	// image or stream handling.
	if (contentType.startsWith("audio") &&
	    (audioClip = audioHash.get (url)) != null) {
	    return audioClip;
	}

	// Assume that it's image or input stream content type, we don't remove
	// from the hashtable here.
	byte[] data = (byte[])resourceHash.get (url);
	// The stream is built before the type is checked; for images it is not used, and a
	// JarImageSource for the URL is returned instead.
	InputStream inputStream = new BufferedInputStream(
	new ByteArrayInputStream(data));

	// If it's not an audio clip, it's either image or an input stream.
	if (contentType.startsWith("image")) {
	    return new JarImageSource(
		url, "bufferedinputstream", contentType);
	}
	// Otherwise, just return the input stream.
	return inputStream;
    }

  public static InputStream getLocalResourceStream(URL url) {
	InputStream inputStream = null;
	Object o = null;
              
	// Each call wraps the cached bytes in a new stream, so separate readers never share a read
	// position.
	if ((o = resourceHash.get (url)) != null) {
	    byte[] data = (byte[])o;
	    inputStream = new BufferedInputStream(new ByteArrayInputStream(data));
	    return inputStream;
   }

   return null;

  }

    public String getResourceAsName (String name ) {

	verbose ("AppletResourceLoader.getResourceAsName for name: "+name);

	URL base = loader.getCodeBase();
	URL resourceBase = null;

	try {
	    // A name that cannot be resolved against the codebase yields null.
	    resourceBase = new URL(base, name);
	}
	catch (Exception e) {
	    return null;
	}

	// A resource preloaded from a jar archive gets an "appletresource" URL
	Object  theResource = resourceHash.get(resourceBase);
	if (theResource != null) {

		verbose ("Found resource: " + name + " in some jar archive for base: " + base);

		try{
		   URL thisURL = new URL ("appletresource", base.getHost(),
		   base.getPort(), "/" + base.toExternalForm() + "/+/" + name);
		return (thisURL.toExternalForm());
		} catch (Exception e) {
		   verbose ("Exception " + e + " while building a resource URL");
		}
	} else {
	 // Not checked for existence here; AppletClassLoader.getResource performs that check.
	 return (resourceBase.toExternalForm());
	}
	// Reached only when building the appletresource URL threw.
	return null;
    }
  

    public InputStream getResourceAsStream(String name) {
        verbose ("AppletResourceLoader.getResourceAsStream for name: "+name);
        InputStream inputStream = null;
        URL resourceBase = null;
        URL base = loader.getCodeBase();
        // first look in a jarfile if necessary, then go out over the net
        try {
            resourceBase = new URL (base, name);
        } catch (Exception ex) {
            return null;
        }

        // JAR content preloaded for this exact URL is served without network access.
        inputStream = getLocalResourceStream (resourceBase);
        if (inputStream != null ) {
            verbose ("Found resource: " + name + " in jar archive file");
            return inputStream;
        }

        verbose ("Opening stream to: " + resourceBase + " to get resource " + name);
        try {
           // if resourceBase is an http URL, the stream is only opened
           // when the server answers with status 200.
           URLConnection connection = resourceBase.openConnection();

           if (connection instanceof HttpURLConnection) {
               HttpURLConnection httpConnection = (HttpURLConnection)connection;
               // Status 200 opens the stream, while 400 and above return null after disconnecting.
               // Any other code also leaves inputStream null.
               int status = httpConnection.getResponseCode();
               if (status == HttpURLConnection.HTTP_OK) {
                    inputStream = httpConnection.getInputStream();
               }
               if (status >= 400 ) {
                   inputStream = null;
                   httpConnection.disconnect();
               }
           } else {
               inputStream = resourceBase.openStream();
           }

        } catch (Exception e) {
            // Any connection failure is reported as a null stream, not an exception.
            return null;
        }
        return inputStream;
    }

    void resetLocalResources() {
	// Only bytes and types are cleared; cached images and audio clips stay, but getLocalResource
	// returns null once the type is gone.
	resourceHash.clear();
	mimeHash.clear();
    }
}
