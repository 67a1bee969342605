/*
 * Builds an AppletClassLoader on the codebase, optionally loads an archive into its resource
 * loader, and loads the CODE class through loadCode. It then prints the class, its signers and,
 * for each further argument, that resource's URL and length.
 */
package sun.applet;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/*
 * The start of the library: loads an applet the way a host that shows
 * applets would, and prints what it loaded.
 *
 *   Main <codebase URL> <CODE> [<ARCHIVE> or - [<resource name>...]]
 */
public class Main {
    public static void main(String[] args) throws Exception {
        // Exit status 2 marks a usage error, because nothing can be loaded without both a codebase
        // and a CODE name.
        if (args.length < 2) {
            System.err.println("usage: Main <codebase URL> <CODE> [<ARCHIVE> or - [<resource name>...]]");
            System.exit(2);
        }
        URL codebase = new URL(args[0]);
        AppletClassLoader loader = new AppletClassLoader(codebase);
        // A third argument of - skips the archive but still lets resource names follow, for
        // example file:/c/ pkg.Hello - hello.txt.
        if (args.length > 2 && !args[2].equals("-"))
            loader.getResourceLoader().loadJar(codebase, args[2]);

        Class applet = loader.loadCode(args[1]);
        System.out.println("class: " + applet);
        Object[] signers = applet.getSigners();
        System.out.println("signers: "
            + (signers == null ? "none" : Arrays.toString(signers)));

        for (int i = 3; i < args.length; i++) {
            String bytes = "none";
            // A null stream is allowed in try-with-resources and is simply not closed; bytes then
            // stays none, and getResource prints null for a missing resource.
            try (InputStream in = loader.getResourceAsStream(args[i])) {
                if (in != null)
                    bytes = String.valueOf(in.readAllBytes().length);
            }
            System.out.println("resource " + args[i] + ": url "
                + loader.getResource(args[i]) + ", bytes " + bytes);
        }
    }
}
