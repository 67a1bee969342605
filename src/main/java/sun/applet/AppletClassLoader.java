/*
 * Defines applet classes from two sources: class bytes preloaded into rawClasses by
 * defineClassFromBytes, which the resource loader calls while reading a JAR, and single class
 * files fetched relative to the codebase URL. loadClass checks for an already defined class, then
 * system classes, then findClass. loadCode checks for an already defined class, then preloaded
 * bytes, then system classes, then the network. Each preloaded entry is used only once: defining
 * it removes both its name key and its self key from rawClasses. Resource lookups try the system
 * class path first and then go to the AppletResourceLoader, which maps names onto the codebase or
 * onto cached JAR content.
 */
package sun.applet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

/*
 * The AppletClassLoader class is a special-purpose class loader.  It 
 * loads classes from an applet's codebase, either as single .class
 * files loaded from a directory on a web server, or from class bytes
 * preloaded out of a JAR archive.
 */
public
class AppletClassLoader extends ClassLoader {
    //
    // Information about this classloader
    //
    Vector archives = new Vector();
    /**
     * Codebase against which every relative class file and resource name is resolved; setCodeBase
     * replaces it for later lookups only.
     */
    URL base;
    /**
     * Static switch read by debug(); while it is false, debug messages are dropped.
     */
    private static boolean debug = false;

    /* Used to turn on or off verbose classloading for this class loader */
    protected boolean verboseClassLoading = false;

    /* The thread group for this class loader. Created on demand. */
    AppletThreadGroup threadGroup;

    /* The resource loader for this class loader. */
    AppletResourceLoader resources;

    /* All creation and use of raw class bytes is done through this
       hashtable. Class entries are hashed by their string classnames. */
    protected Hashtable rawClasses = new Hashtable();

  
    /*
     * Create an AppletClassLoader for loading classes from
     * a given location.  
     */
    protected AppletClassLoader(URL base) {
        super();
        this.base = base;
        // The resource loader gets a reference back to this class loader, so loadJar can hand it
        // class bytes and read the codebase.
        resources = new AppletResourceLoader(this);
    }

    /*
     * Create an AppletClassLoader for loading classes from 
     * a given codebase with a given resource loader.  
     */
    protected AppletClassLoader(URL base, AppletResourceLoader resources) {
        super();
        this.base = base;
        // The given resource loader is used as is; JAR class bytes go to the class loader it was
        // constructed with, which need not be this one.
        this.resources = resources;
    }

    public URL getCodeBase() {
        return base;
    }

    public void setCodeBase(URL base) {

      this.base = base;
    }


    /*
     * loadClass a single <code>.class</code> file from some <code>url</code> 
     * which might be from a JAR file served by the server, or it might 
     * be a single <code>.class</code> file in a server-specified directory.
     */
    private Class loadClass(String name, URL url) throws IOException {
        InputStream        in = null;
        Class              cl = null;

        try {
            byte[]             data;
            int                len;
            // A fresh connection per class file; the whole body is read into memory before the
            // class is defined.
            URLConnection urlConnection = url.openConnection();

            urlConnection.setAllowUserInteraction(false);
            in          = urlConnection.getInputStream();
            len         = urlConnection.getContentLength();
            // The initial buffer is the content length capped at 4096 bytes, or 4096 when the
            // length is unknown (-1); for example, a length of 10000 starts with 4096.
            data        = new byte[((len >= 0) ? Math.min(len, 4*1024) : 4*1024)];

            int count;
            int pos = 0;
            Thread thisThread = Thread.currentThread();
            // The buffer grows before it is full, so each read gets at least one free byte until
            // end of stream returns -1.
            while ((count = in.read(data, pos, data.length-pos)) >= 0){
                // check interruption
                if (thisThread.isInterrupted()) {
                    throw new AppletIOException("loadclass.throw.interrupted", 
                                                url);
                }
                pos += count;
                // When full, the buffer doubles but never beyond a known length: for 10000 it goes
                // 4096, 8192, 10000; with no length it goes 4096, 8192, 16384 and so on.
                if (pos == data.length) {
                    // Once a known length has been read completely, reading stops without waiting
                    // for end of stream.
                    if (len >= 0 && pos >= len)  // There *was* a content length.
                        break;
                    int newLength = pos*2;
                    if (len >= 0 && newLength > len)
                        newLength = len;
                    byte newdata[] = new byte[newLength];
                    System.arraycopy(data, 0, newdata, 0, pos);
                    data = newdata;
                }
            }

            // check interruption
            if (thisThread.isInterrupted()) {
                throw new AppletIOException("loadclass.throw.interrupted", url);
            }

            // Only the first pos bytes are defined, because the buffer can be longer than the data
            // read.
            cl = defineClass(name, data, 0, pos);
        } catch (IOException e) {
            // IOExceptions, including FileNotFoundException, are printed and rethrown unchanged,
            // so callers can tell a missing file from other failures.
            e.printStackTrace();
            throw e;
        } catch (Throwable t) {
            // Any other Throwable, such as an error from defineClass, is printed and replaced by
            // an AppletIOException with the "notloaded" key.
            t.printStackTrace();
            throw new AppletIOException("loadclass.throw.notloaded", url);
        } finally {
            // The stream is closed on every path; close itself may throw an IOException.
            if (in != null) {
                in.close();
            }
        }   // end finally()
        return cl;
    }   // end loadClass(String, URL)


    /*
     * loadClass a given class for this AppletClassLoader.  If the
     * class is neither loaded nor a system class, find it through
     * findClass.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        // This public entry point always resolves the class.
        return (loadClass(name, true));
    }

    protected Class loadClass(String name, boolean resolve)
         throws ClassNotFoundException
    {
        // Classes this loader has already defined are returned without any further security check.
        Class c = findLoadedClass(name);
        if (c == null) {

            SecurityManager security = System.getSecurityManager();
            // Names with no dot are in no package and skip the package access check.
            if (security != null) {
                int i = name.lastIndexOf('.');
                if (i >= 0) {
                    security.checkPackageAccess(name.substring(0, i));
                }
            }

            try {
                // A system class returns here directly, so the resolve flag is never applied to
                // it.
                return findSystemClass(name);
            } catch (ClassNotFoundException ex) {
                c = findClass(name);
            }
        }
        // findClass only logs download failures and returns null; that null becomes a
        // ClassNotFoundException here.
        if (c == null) {
            throw new ClassNotFoundException(name);
        }
        if (resolve) {
            resolveClass(c);
        }
        return c;
    }

      
 /*
  * loadClass a file from an applet's codebase.  Preloaded class bytes
  * and system classes are used first; otherwise the file named by
  * <code>name</code> plus <code>theExtension</code> is fetched relative
  * to the codebase and defined as <code>className</code>.
  */
   private synchronized Class loadCode(String name, 
           String theExtension, String className) 
           throws ClassNotFoundException, IOException {

	Class cl;
	if ((cl = findLoadedClass(className)) != null) {
	 return cl;
	}

	// Bytes preloaded from a JAR take priority over both system classes and the network.
	AppletClassEntry entry = (AppletClassEntry)rawClasses.get(className);
	if (entry != null) {
	    try {
	        cl = super.defineClass(entry.classBuf, 
			entry.start, entry.len);
		// Signers are present only if signObjects attached verified identities to this entry after
		// loading the JAR.
		if (entry.ids != null)
		    setSigners(cl, entry.ids);
                    return cl;
	    } finally {
	        // The finally block removes the entry even when defineClass throws, so preloaded bytes
	        // are tried only once. Removing both keys matches the two keys that
	        // defineClassFromBytes stores.
	        rawClasses.remove(className);
	        rawClasses.remove(entry);
	    }
	}

	SecurityManager security = System.getSecurityManager();
	if (security != null) {
	    int i = className.lastIndexOf('.');
	    if (i >= 0) {
	        security.checkPackageAccess(className.substring(0, i));
	    }
	}

	// System classes are never downloaded from the codebase.
	try {
	    return findSystemClass(className);
	} catch (ClassNotFoundException e) {

	    try {
		URL url = new URL (base, name + theExtension);
		verbose(messageHandler.getMessage("loadcode.verbose",
		     url.toString(), className));
		cl = loadClass(className, url);
	    } catch (FileNotFoundException e1) {
		// Missing files, format errors, other exceptions and errors are only logged and leave cl
		// null. That null becomes a ClassNotFoundException below. Other IOExceptions propagate to
		// the caller.
		errorMsg ("filenotfound", className);
	    } catch (ClassFormatError e1) {
		errorMsg ("fileformat", className);
	    } catch (IOException e1) {
		throw e1;
	    } catch (Exception e1) {
		errorMsg ("fileexception", e1.toString(), className);
	    } catch (ThreadDeath e1) {
		// ThreadDeath is logged and then rethrown, so stopping the thread still takes effect.
		errorMsg ("filedeath", className);
		throw e1;
	    } catch (Error e1) {
		errorMsg ("fileerror", e1.toString(), className);
	    }
	} // end catch()		

	if (cl != null) {
	    resolveClass(cl);
	} else {
	    throw new ClassNotFoundException(className);
	}
            return cl;
    }


    /*
     * loadClass from the base URL. This loadClass method allows you to
     * specify your own class name (instead of having to calculate a class name).
     */
    Class loadCode(String classNameIn) 
           throws ClassNotFoundException {
	// These variables are reused: the first two begin as the recognised extensions ".class" and
	// ".java" and are later overwritten with path and class names.
	String className;      //name for a class of type class
        String className2;     //name for a class of type java
        String className3;     //name for a class of type class
	String extensionType1;  //applet extension for className

        debug ("AppletClassLoader(" + base.toString() 
     	           + ").loadCode(" + classNameIn + ")");


	className = ".class";
	className2 = ".java";

	//find the extension of the input -- if there is one
	int lastDot = classNameIn.lastIndexOf ('.');
	extensionType1 = "";
	// The extension includes its dot; for "pkg.Foo.java" it is ".java", and for "Foo" it stays
	// empty.
	if ( lastDot != -1) extensionType1 = classNameIn.substring (lastDot);


	//a path with an extension: keep the extension as given
	if ( lastDot != -1 && classNameIn.indexOf ( '/') != -1 ) {
	    // A name with a slash and a dot keeps its extension: "pkg/Foo.class" loads the file
	    // pkg/Foo.class as class "pkg.Foo".
	    className = classNameIn.substring (0, lastDot);

	    className3 = className.replace('/', '.');
	    try {
                 return (loadCode (className, extensionType1, className3));
	    } catch (IOException e1) {
                  // An I/O failure becomes a ClassNotFoundException, while a
                  // ClassNotFoundException from loadCode passes through.
                  throw new ClassNotFoundException (className3);
	    }
	} else if ( !extensionType1.equals ( className2)
		  && 	 !extensionType1.equals( className) ) {
	   //no extension
	   className = classNameIn.replace ( '.', '/');
	   // This branch also covers names without a dot. First attempt: every dot becomes a slash and
	   // ".class" is appended, so "pkg.Foo" loads pkg/Foo.class as "pkg.Foo".
	   extensionType1 = ".class";

	   className2 = className.replace('/', '.');
	   try {
                       // Failures here are swallowed so that the next attempt runs.
                       return (loadCode (className, extensionType1, className2));
	   } catch (IOException e) {
               } catch (ClassNotFoundException e1) {
                    }

	    //try to replace last extension
	    if ( lastDot < 0) lastDot = classNameIn.length();
	    // Second attempt: the last segment is treated as the extension, so "pkg.Foo" loads file
	    // "pkg.Foo" as class "pkg". For a name without a dot, lastDot becomes the full length and
	    // the extension is empty.
	    className = classNameIn.substring(0, lastDot);
	    className = className.replace ('.', '/');
	    extensionType1 = classNameIn.substring (lastDot);

	    className3 = className.replace('/', '.');
	    try {
	       return (loadCode (className, extensionType1, className3));
	    } catch (IOException e4) {
		} catch (ClassNotFoundException e5) {
		      }

	    //try to replace all extension
	    className = classNameIn.substring(0, lastDot);
	    // Third attempt: same file as the second, but the class name is the whole input with
	    // slashes turned to dots. Here an IOException becomes ClassNotFoundException and a
	    // ClassNotFoundException propagates.
	    className = className.replace ('.', '/');
	    extensionType1 = classNameIn.substring (lastDot);
            className2 = classNameIn.replace('/','.');

	    try {
	      return (loadCode (className, extensionType1, className2));
	    } catch (IOException e2) {
	           throw new ClassNotFoundException (className2);
	      }

	} else {
             //remove extension, replace with .class
            className = classNameIn.substring(0, lastDot);
            // An input ending in ".java" or ".class" without a slash loses that extension and is
            // loaded as a class file: "pkg.Foo.java" loads pkg/Foo.class as "pkg.Foo".
            className = className.replace ('.', '/');
            extensionType1 = ".class";
	    
	    className3 = className.replace('/', '.');
	    try {
	       return (loadCode (className, extensionType1, className3));
	    } catch (IOException e3) {
	           throw new ClassNotFoundException (className3);
		}
	}

    }

    /*
     * place class bytes into our rawclasses table. return an AppletClassEntry
     * which can be used to define the class. 
     */
    public AppletClassEntry defineClassFromBytes(String className, byte[] bytes,
	int start, int length) {

        // check package access to ensure that this applet is allowed to 
        // define classes in this package -- may throw SecurityException
        SecurityManager security = System.getSecurityManager();
	String packageName = "";

	// "packageName" stays "" for classes defined without a package.
        int i = className.lastIndexOf('.');
        if (i >= 0) {
	    packageName = className.substring(0, i);
        }

	if (security != null) {
	    security.checkPackageDefinition(packageName);
	}

	AppletClassEntry ref = 
	    new AppletClassEntry(bytes, start, length, className, null);
	// The entry is keyed both by itself and by class name. findClass and loadCode look it up by
	// name, while the resource loader's signObjects checks for this exact entry. A later entry
	// with the same name replaces the name key.
	rawClasses.put(ref, ref);
	rawClasses.put(className, ref);
	return ref;

    }

    /**
     * Messages are looked up by key in messageHandler and formatted with the given arguments.
     */
    void errorMsg (String s, String s1) {
        System.err.println (messageHandler.getMessage(s, s1));
    }

    void errorMsg (String s, String s1, String s2) {
        System.err.println (messageHandler.getMessage(s, s1, s2));
    }


    protected synchronized Class findClass(String name) {
	Class c;
	if ((c = findLoadedClass(name)) != null) {
	    return c;
	}

	// Preloaded bytes are consumed exactly as in loadCode: defined once, then both keys are
	// removed even if definition fails.
	AppletClassEntry entry = (AppletClassEntry)rawClasses.get(name);

	if (entry != null) {
	    try {
	        c = super.defineClass(entry.classBuf, entry.start, entry.len);
		if (entry.ids != null)
		    setSigners(c, entry.ids);
            return c;
	    } finally {
        rawClasses.remove(name);
        rawClasses.remove(entry);
	    }
	}

	verbose(messageHandler.getMessage("findclass.verbose.findclass", Thread.currentThread().getName(),name));

	// check package access to ensure that this applet is allowed to 
	// define classes in this package -- may throw SecurityException
	SecurityManager security = System.getSecurityManager();
        // Here the check is for package definition, not package access, because the class is about
        // to be defined by this loader.
        if (security != null) {
	    int i = name.lastIndexOf('.');
	    if (i >= 0) {
	        security.checkPackageDefinition(name.substring(0, i));
	    }
        }

	// Slice and dice the name as needed and construct the path by
	// turning the dots into slashes.
	String path = name.replace('.', '/');
	// For example, "pkg.Foo" is fetched as pkg/Foo.class relative to the codebase.
	String fileName = path + ".class";	

 	try {
            URL url = new URL(base, fileName);
	    verbose(messageHandler.getMessage("findclass.verbose.openstream",
		    url.toString(), name));
            // Unlike loadCode, every failure including IOException is only logged, and c stays
            // null.
            c = loadClass(name, url);
	} catch (FileNotFoundException e) {
             errorMsg ("filenotfound", name);
       } catch (ClassFormatError e) {
            errorMsg ("fileformat", name);
      } catch (IOException e) {
            errorMsg ("fileioexception", name);
     } catch (Exception e) {
          errorMsg ("fileexception", e.toString(), name);
     }  catch (ThreadDeath e) {
         errorMsg ("filedeath", name);
         throw e;
     } catch (Error e) {
         errorMsg ("fileerror", e.toString(), name);
     }
     // Null means the class could not be loaded; loadClass(String, boolean) converts it into a
     // ClassNotFoundException.
     return c;
 } 


   public AppletResourceLoader getResourceLoader() {
 	return resources;
  }


    /*
     * Returns a boolean indicating whether or not the specified
     * URL is accessible. In the case of HttpURLConnection,
     * a status code of 400 or above means the resource does not exist.
     */
    private boolean resourceExists(URL url) {
        // For HTTP, 200 means true, 400 and above mean false, and other codes fall through to
        // true. Other protocols count as present if a stream opens. Any exception gives false.
        boolean exists = true;
	try {
	    URLConnection connection = url.openConnection();

	    // For HTTP URLs, we don't download the resource. We just check
	    // to see if it's there.
	    if (connection instanceof HttpURLConnection) {
		HttpURLConnection httpConnection = (HttpURLConnection)connection;
	        int status = httpConnection.getResponseCode();
	        httpConnection.disconnect();
	        if (status == HttpURLConnection.HTTP_OK)
		    return true;
	        if (status >= 400) {
		    return false;
	        }
	    } else {
	        InputStream input = url.openStream();
		input.close();
	    }
	} catch (Exception e) {
	        exists = false;
	}

	return (exists);

    }

    public URL getResource(String name)	{
	URL url = null;

        verbose(messageHandler.getMessage("getresource.verbose.forname", name));

        // System resources always win over resources of the same name in the applet.
        url = ClassLoader.getSystemResource(name);

        if (url != null) {
            verbose(messageHandler.getMessage("getresource.verbose.found", name));
            return url;
        }

	// If not found in the system, try the applet itself

	String s = resources.getResourceAsName(name);

	try {
	    // A null name from the resource loader makes the URL constructor throw, which is caught
	    // and yields null.
	    url = new URL(s);
	    // The name may point to a cached "appletresource" URL or a plain codebase URL; only the
	    // existence check decides whether it is returned.
	    if (!resourceExists(url))
		url = null;
	} catch (Exception e) {
	    url = null;
	}

	return (url);
    }

    public InputStream getResourceAsStream(String name) {
        verbose("AppletClassLoader.getResourceAsStream for name: "+name);

        InputStream stream = null;

        stream = ClassLoader.getSystemResourceAsStream(name);

        if (stream != null) {
            verbose(messageHandler.getMessage("getresourceasstream.verbose", name));
            return stream;
        }

        // Falls back to the JAR cache and then the codebase through the resource loader.
        return resources.getResourceAsStream(name);
  }
  
  synchronized protected ThreadGroup getThreadGroup () {
   	// The group is created lazily and recreated if destroyed, so applet threads always get a live
   	// group named after the codebase.
   	if (threadGroup == null || threadGroup.isDestroyed()) {
    	    threadGroup = new AppletThreadGroup (base + "-threadGroup");
	    // As a daemon group, it is destroyed automatically once its last thread ends, which the
	    // destroyed check above accounts for.
	    threadGroup.setDaemon(true);
       }
	return threadGroup;
  }


    private static
    void debug(String s) {
	if (debug)
	    System.err.println(s);
    }

    private void verbose(String s) {
        if (verboseClassLoading)
            System.out.println(s);
    }

    /**
     * Shared by all instances; messages are looked up under the "appletclassloader" key prefix.
     */
    private static AppletMessageHandler messageHandler = new AppletMessageHandler("appletclassloader"); 
}
