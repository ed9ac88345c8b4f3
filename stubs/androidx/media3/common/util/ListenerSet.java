// Stand-in for AndroidX Media3's androidx.media3.common.util.ListenerSet (its Event is what the files
// implement; the R8-named members they call elsewhere are not in the served media3): only the event type.
package androidx.media3.common.util;

public final class ListenerSet {

    /** One event, delivered to each listener in turn. */
    public interface Event<T> {
        void invoke(T listener);
    }
}
