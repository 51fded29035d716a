// Stand-in for libVLC's Java API, used on the test/run class path only: libVLC's native engine
// cannot load on a desktop JVM. It does not decode; it opens the media's URL over HTTP and reports
// Playing or EncounteredError.
package org.videolan.libvlc.interfaces;

/** Base of every event; {@code type} is one of the event classes' constants. */
public abstract class AbstractVLCEvent {
    public final int type;

    public AbstractVLCEvent(int type) {
        this.type = type;
    }

    /** Same erased method as the real one, onEvent(AbstractVLCEvent), so SAM lambdas bind to it. */
    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
