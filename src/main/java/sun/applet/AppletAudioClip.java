/*
 * Wraps a sound as an AudioClip whose Java Sound Clip is opened lazily on the first play or loop
 * and then reused. play and loop both go through start, which rewinds before playing. The public
 * methods are synchronized, so the lazy open in clip() happens only once.
 */
package sun.applet;

import java.applet.AudioClip;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/*
 * An AudioClip played through Java Sound: its sound is the bytes of an
 * archive's entry, or is read from a URL when it is first played.
 */
public class AppletAudioClip implements AudioClip {
    private URL url;
    private byte[] data;
    private Clip clip;

    public AppletAudioClip(URL url) {
        this.url = url;
    }

    public AppletAudioClip(byte[] data) {
        this.data = data;
    }

    /* The clip, opened on the default sound device when first needed. */
    private Clip clip() throws Exception {
        // The sound is read and opened only on the first call; every later call returns the same
        // open clip.
        if (clip == null) {
            AudioInputStream in = (data != null)
                ? AudioSystem.getAudioInputStream(new ByteArrayInputStream(data))
                : AudioSystem.getAudioInputStream(url);
            Clip c = AudioSystem.getClip();
            c.open(in);
            clip = c;
        }
        return clip;
    }

    public synchronized void play() {
        start(0);
    }

    public synchronized void loop() {
        start(Clip.LOOP_CONTINUOUSLY);
    }

    private void start(int loops) {
        try {
            Clip c = clip();
            // Stopping and rewinding first makes a play() during playback restart from the
            // beginning instead of carrying on; loop(0) plays once, and LOOP_CONTINUOUSLY repeats
            // until stop().
            c.stop();
            c.setFramePosition(0);
            c.loop(loops);
        } catch (Exception e) {
            // Failures to read or open the sound are printed, not thrown, because AudioClip's
            // methods declare no checked exceptions.
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        // Before the first play or loop there is no clip, so stop does nothing.
        if (clip != null)
            clip.stop();
    }
}
