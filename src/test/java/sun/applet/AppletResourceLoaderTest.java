/*
 * Tests what the resource loader takes from archives: classes and files, the signers of a signed
 * archive, images and audio clips, and the output of Main. Each test writes its archive under a
 * fresh temporary folder that serves as the codebase. Many tests delete the loose copy so the
 * archive is the only source.
 */
package sun.applet;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AudioClip;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Identity;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppletResourceLoaderTest {
    @TempDir Path dir;

    /* A loader for dir's codebase, with archive name loaded. */
    AppletClassLoader loadJar(String name) throws Exception {
        // The URI of an existing folder ends in a slash, so names in the archive resolve to files
        // inside it.
        AppletClassLoader loader = new AppletClassLoader(dir.toUri().toURL());
        loader.getResourceLoader().loadJar(loader.getCodeBase(), name);
        return loader;
    }

    Path helloJar() throws Exception {
        // The classes and hello.txt go into a classes subfolder, so the codebase folder itself
        // holds nothing that could be loaded loose.
        Path classes = Codebase.compileHello(dir.resolve("classes"));
        Files.writeString(classes.resolve("hello.txt"), "hello text");
        return Codebase.jar(dir.resolve("hello.jar"), classes,
            "pkg/Hello.class", "hello.txt");
    }

    @Test
    void loadsClassesAndFilesFromAnArchive() throws Exception {
        helloJar();
        AppletClassLoader loader = loadJar("hello.jar");
        assertSame(loader, loader.loadClass("pkg.Hello").getClassLoader());
        // An unsigned archive gives its classes no signers, so getSigners returns null.
        assertNull(loader.loadClass("pkg.Hello").getSigners());
        // A second loader on the same archive lets loadCode define the class anew instead of
        // finding it already defined by loader.
        AppletClassLoader other = loadJar("hello.jar");
        assertSame(other, other.loadCode("pkg/Hello.class").getClassLoader());
        try (InputStream in = loader.getResourceAsStream("hello.txt")) {
            assertEquals("hello text", new String(in.readAllBytes()));
        }
        URL text = new URL(dir.toUri().toURL(), "hello.txt");
        // Resetting empties the cache of archived resources, so the URL of hello.txt no longer
        // finds any bytes.
        loader.getResourceLoader().resetLocalResources();
        assertNull(AppletResourceLoader.getLocalResource(text));

        // An entry that names a file beside the codebase is not cached.
        Files.writeString(dir.resolve("beside.txt"), "beside text");
        // The entry is named ../beside.txt, which resolves to a file outside the codebase folder.
        Codebase.jar(dir.resolve("beside.jar"), dir.resolve("classes"), "../beside.txt");
        loadJar("beside.jar");
        assertNull(AppletResourceLoader.getLocalResource(new URL(dir.toUri().toURL(), "../beside.txt")));
    }

    @Test
    void theExamplePrintsTheClassItsSignersAndResources() throws Exception {
        helloJar();
        String out = Codebase.printed(true, () -> Main.main(new String[] {
            dir.toUri().toString(), "pkg.Hello", "hello.jar", "hello.txt"}));
        // Main prints the class, then none because the archive is unsigned, then each resource; 10
        // is the length of the text hello text.
        assertTrue(out.contains("class: class pkg.Hello\nsigners: none\n"), out);
        assertTrue(out.contains("resource hello.txt: url appletresource:"), out);
        assertTrue(out.contains(", bytes 10"), out);
    }

    @Test
    void classesOfASignedArchiveCarryTheirSigners() throws Exception {
        helloJar();
        String bin = System.getProperty("java.home") + "/bin/";
        // keytool and jarsigner come from the running JDK's bin folder and run inside dir: they
        // make a keystore named keys holding an RSA key pair, then sign hello.jar in place with
        // it.
        run(bin + "keytool", "-genkeypair", "-keystore", "keys", "-storepass", "secret",
            "-alias", "signer", "-dname", "CN=Applet Signer", "-keyalg", "RSA");
        run(bin + "jarsigner", "-keystore", "keys", "-storepass", "secret",
            "hello.jar", "signer");

        Object[] signers = loadJar("hello.jar").loadClass("pkg.Hello").getSigners();
        assertEquals(1, signers.length);
        // The signer's name is the certificate subject given by -dname, and its public key comes
        // along with it.
        assertEquals("CN=Applet Signer", ((Identity)signers[0]).getName());
        assertNotNull(((Identity)signers[0]).getPublicKey());
    }

    void run(String... command) throws Exception {
        // The tool's output is discarded; only its exit status is checked, with the command as the
        // failure message.
        Process p = new ProcessBuilder(command).directory(dir.toFile())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor(), command[0]);
    }

    static int[] size(java.awt.Image image) throws Exception {
        // A width and height of -1 grab the whole image, and grabPixels waits up to 10000 ms for
        // it to be decoded.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, false);
        assertTrue(grabber.grabPixels(10000));
        return new int[] {grabber.getWidth(), grabber.getHeight()};
    }

    @Test
    void imagesComeFromAnArchiveOrTheirUrl() throws Exception {
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png",
            dir.resolve("picture.png").toFile());
        Files.copy(dir.resolve("picture.png"), Files.createDirectory(dir.resolve("files"))
            .resolve("loose.png"));
        // After the delete, the 3 by 2 picture.png exists only in the archive, while loose.png is
        // a copy outside it, reached by its own file URL.
        Codebase.jar(dir.resolve("pictures.jar"), dir, "picture.png");
        Files.delete(dir.resolve("picture.png"));
        loadJar("pictures.jar");

        URL url = new URL(dir.toUri().toURL(), "picture.png");
        assertArrayEquals(new int[] {3, 2}, size(AppletResourceLoader.getImage(url)));
        // After getImage, the cached resource for that URL is an ImageProducer.
        assertTrue(AppletResourceLoader.getLocalResource(url) instanceof ImageProducer);

        URL loose = dir.resolve("files/loose.png").toUri().toURL();
        assertArrayEquals(new int[] {3, 2}, size(AppletResourceLoader.getImage(loose)));
    }

    /* The stand-in sound device of stubs/asound.conf writes here. */
    static final File SOUND_OUT = new File("target/applet-audio.raw");

    static long soundPlayed() throws Exception {
        // Waits up to 500 × 10 ms, five seconds in all, for the output file to gain any bytes,
        // then returns its length, which is 0 if nothing came.
        for (int i = 0; i < 500 && SOUND_OUT.length() == 0; i++)
            Thread.sleep(10);
        return SOUND_OUT.length();
    }

    @Test
    void audioClipsPlayFromAnArchiveOrTheirUrl() throws Exception {
        // Two seconds: the stand-in writes once a second's worth is played.
        byte[] silence = new byte[32000];
        // The format is 8000 Hz, 16-bit, mono and signed little-endian: 2 bytes a frame, so 32000
        // bytes make 16000 frames, the length passed below.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, 16000),
            AudioFileFormat.Type.WAVE, dir.resolve("beep.wav").toFile());
        Files.copy(dir.resolve("beep.wav"), dir.resolve("loose.wav"));
        Codebase.jar(dir.resolve("sounds.jar"), dir, "beep.wav");
        Files.delete(dir.resolve("beep.wav"));
        loadJar("sounds.jar");

        URL url = new URL(dir.toUri().toURL(), "beep.wav");
        AudioClip clip = AppletResourceLoader.getAudioClip(url);
        // The clip made from an archived sound is cached under its URL, so getLocalResource
        // returns the same object.
        assertSame(clip, AppletResourceLoader.getLocalResource(url));
        // Deleting the output first means any bytes found afterwards were written by this play.
        Files.deleteIfExists(SOUND_OUT.toPath());
        clip.play();
        assertTrue(soundPlayed() > 0);

        clip = AppletResourceLoader.getAudioClip(new URL(dir.toUri().toURL(), "loose.wav"));
        Files.deleteIfExists(SOUND_OUT.toPath());
        clip.loop();
        assertTrue(soundPlayed() > 0);
        clip.stop();
        // After stop, a short wait lets the output settle; the length must then stay unchanged for
        // 300 ms, which shows the loop has halted.
        Thread.sleep(100);
        long stopped = SOUND_OUT.length();
        Thread.sleep(300);
        assertEquals(stopped, SOUND_OUT.length());
        Files.delete(SOUND_OUT.toPath());
    }
}
