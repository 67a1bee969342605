/*
 * Callers use only get(); subclasses supply reconstitute(), and setThing lets a caller store an
 * object made elsewhere.
 */
package sun.misc;

import java.lang.ref.SoftReference;

/*
 * A Ref holds one object that the garbage collector may clear when
 * memory runs short; get() then makes it again with reconstitute().
 */
public abstract class Ref {
    private SoftReference thing;

    public synchronized Object get() {
        Object t = (thing == null) ? null : thing.get();
        // A null from reconstitute is stored too, so the next get() simply tries again.
        if (t == null) {
            t = reconstitute();
            setThing(t);
        }
        return t;
    }

    public abstract Object reconstitute();

    public synchronized void setThing(Object obj) {
        thing = new SoftReference(obj);
    }
}
