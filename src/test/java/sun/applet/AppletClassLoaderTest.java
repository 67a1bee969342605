/*
 * Tests AppletClassLoader against codebases on disk and over HTTP. It covers how class names
 * become classes, how missing or broken class files are reported, how the thread group is kept,
 * and in what order resources are looked up. Each test builds its codebase under a fresh temporary
 * folder.
 */
package sun.applet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class AppletClassLoaderTest {
    @TempDir Path dir;

    AppletClassLoader loader(String codebase) throws Exception {
        return new AppletClassLoader(new URL(codebase));
    }

    @Test
    void loadsClassesFromAFileCodebaseInEachForm() throws Exception {
        // compileHello puts Hello.class at the top of the folder and pkg/Hello.class below it, so
        // the folder's URI serves as the codebase for both.
        String codebase = Codebase.compileHello(dir).toUri().toString();
        AppletClassLoader loader = loader(codebase);
        Class c = loader.loadClass("pkg.Hello");
        assertEquals("pkg.Hello", c.getName());
        assertSame(loader, c.getClassLoader());

        // Hello.cls holds the same bytes as Hello.class, to show that loadCode maps it to class
        // Hello as well.
        Files.copy(dir.resolve("Hello.class"), dir.resolve("Hello.cls"));
        String[][] forms = {{"Hello", "Hello"}, {"Hello.class", "Hello"}, {"Hello.cls", "Hello"},
            {"pkg.Hello", "pkg.Hello"}, {"pkg/Hello.class", "pkg.Hello"}};
        for (String[] form : forms) {
            // Each form gets a fresh loader, so the class is really loaded each time instead of
            // found already defined by an earlier form.
            c = loader(codebase).loadCode(form[0]);
            assertEquals(form[1], c.getName(), form[0]);
        }
    }

    @Test
    void loadsClassesFromAnHttpCodebase() throws Exception {
        HttpServer server = Codebase.serve(Codebase.compileHello(dir));
        try {
            String codebase = Codebase.url(server);
            assertEquals("pkg.Hello", loader(codebase).loadClass("pkg.Hello").getName());
            assertEquals("pkg.Hello", loader(codebase).loadCode("pkg/Hello.class").getName());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aMissingOrMisnamedClassIsNotFound() throws Exception {
        Codebase.compileHello(dir);
        // Other.class holds the bytes of pkg.Hello, so its name and its contents disagree and
        // defining it fails.
        Files.copy(dir.resolve("pkg/Hello.class"), dir.resolve("pkg/Other.class"));
        AppletClassLoader loader = loader(dir.toUri().toString());

        // The loader prints its reason on stderr; printed captures that text so the message can be
        // checked, while assertThrows checks the exception.
        String err = Codebase.printed(false, () -> assertThrows(
            ClassNotFoundException.class, () -> loader.loadClass("pkg.Missing")));
        assertTrue(err.contains("File not found when looking for class: pkg.Missing"), err);
        // loadCode on a missing name fails with the same exception.
        assertThrows(ClassNotFoundException.class, () -> Codebase.printed(false,
            () -> loader.loadCode("pkg.Missing")));

        err = Codebase.printed(false, () -> assertThrows(
            ClassNotFoundException.class, () -> loader.loadClass("pkg.Other")));
        assertTrue(err.contains("I/O error when loading class: pkg.Other"), err);
    }

    @Test
    @SuppressWarnings("removal")
    void theThreadGroupIsANamedDaemonMadeAnewOnceDestroyed() throws Exception {
        AppletClassLoader loader = loader("file:/codebase/");
        ThreadGroup group = loader.getThreadGroup();
        assertTrue(group instanceof AppletThreadGroup);
        // The group is named after the codebase plus -threadGroup and is a daemon group. The same
        // group comes back until it is destroyed, and then a new one is made.
        assertEquals("file:/codebase/-threadGroup", group.getName());
        assertTrue(group.isDaemon());
        assertSame(group, loader.getThreadGroup());
        group.destroy();
        assertNotSame(group, loader.getThreadGroup());
    }

    @Test
    void resourcesComeFromTheSystemThenAnArchiveThenTheCodebase() throws Exception {
        Files.writeString(dir.resolve("hello.txt"), "hello text");
        Files.writeString(dir.resolve("served.txt"), "served text");
        Codebase.jar(dir.resolve("hello.jar"), dir, "hello.txt");
        // Deleting the file after archiving it means hello.txt can come only from the archive,
        // while served.txt exists only on the server.
        Files.delete(dir.resolve("hello.txt"));
        HttpServer server = Codebase.serve(dir);
        try {
            AppletClassLoader loader = loader(Codebase.url(server));
            loader.getResourceLoader().loadJar(loader.getCodeBase(), "hello.jar");

            URL url = loader.getResource("hello.txt");
            // Archived resources come back as appletresource URLs, which open to the cached bytes;
            // codebase files keep their plain HTTP URL.
            assertEquals("appletresource", url.getProtocol());
            try (InputStream in = url.openStream()) {
                assertEquals("hello text", new String(in.readAllBytes()));
            }
            try (InputStream in = loader.getResourceAsStream("hello.txt")) {
                assertEquals("hello text", new String(in.readAllBytes()));
            }

            assertEquals(Codebase.url(server) + "served.txt",
                loader.getResource("served.txt").toString());
            try (InputStream in = loader.getResourceAsStream("served.txt")) {
                assertEquals("served text", new String(in.readAllBytes()));
            }

            assertNull(loader.getResource("missing.txt"));
            assertNull(loader.getResourceAsStream("missing.txt"));
            // System resources come first, so a class on the system class path resolves to the
            // system's own URL, not to one on the codebase.
            assertEquals(ClassLoader.getSystemResource("sun/applet/Main.class"),
                loader.getResource("sun/applet/Main.class"));
        } finally {
            server.stop(0);
        }
    }
}
