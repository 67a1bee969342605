/*
 * Adds nothing to ThreadGroup; it only gives applet thread groups their own type, which callers
 * can test with instanceof.
 */
package sun.applet;

/*
 * The thread group that an applet's threads run in.
 */
public class AppletThreadGroup extends ThreadGroup {
    public AppletThreadGroup(String name) {
        super(name);
    }
}
