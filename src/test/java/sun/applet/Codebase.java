/*
 * Builds the small codebases the tests load from: compiled Hello classes, JAR archives of chosen
 * files, and an HTTP server over a folder. It also captures what a piece of code prints.
 */
package sun.applet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

/*
 * Test helper: makes applet codebases in a folder, and serves them
 * over HTTP on localhost.
 */
class Codebase {
    /* Compiles "public class Hello" and "pkg.Hello" into dir. */
    static Path compileHello(Path dir) throws IOException {
        // getParent of dir/src/pkg gives dir/src, where both source files are written.
        Path src = Files.createDirectories(dir.resolve("src/pkg")).getParent();
        Path hello = Files.writeString(src.resolve("Hello.java"),
            "public class Hello {}");
        Path pkgHello = Files.writeString(src.resolve("pkg/Hello.java"),
            "package pkg; public class Hello {}");
        // Classes are written to dir itself, giving dir/Hello.class and dir/pkg/Hello.class; a
        // non-zero result means compilation failed.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", dir.toString(), "-d",
            dir.toString(), hello.toString(), pkgHello.toString());
        if (rc != 0)
            throw new IOException("javac failed");
        return dir;
    }

    /* Writes a JAR archive holding the named files of dir. */
    static Path jar(Path jar, Path dir, String... names) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String name : names) {
                // Each entry is named exactly as given, so a name such as ../beside.txt is stored
                // as it is and its bytes are read from the file it names relative to dir.
                out.putNextEntry(new JarEntry(name));
                out.write(Files.readAllBytes(dir.resolve(name)));
            }
        }
        return jar;
    }

    /* Serves the files of dir at http://localhost:port/; 404 for others. */
    static HttpServer serve(Path dir) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Dropping the leading / makes the request path relative to dir.
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] data = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response in both cases.
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // The trailing / lets relative names resolve inside the served root.
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    interface Job { void run() throws Exception; }

    /* What job prints on stderr, or on stdout where out is true. */
    static String printed(boolean out, Job job) throws Exception {
        PrintStream old = out ? System.out : System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bytes, true);
        if (out) System.setOut(capture); else System.setErr(capture);
        try {
            job.run();
        } finally {
            // The old stream is restored in finally, so a job that throws still leaves System.out
            // or System.err as it was.
            if (out) System.setOut(old); else System.setErr(old);
        }
        return bytes.toString();
    }
}
