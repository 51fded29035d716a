// Stand-in for libVLC's Java API, used on the test/run class path only (see MediaPlayer.java).
package org.videolan.libvlc;

/** Common base, as in the real library, so {@code release()} resolves the same way. */
abstract class VLCObject {
    private boolean released;

    public synchronized boolean isReleased() {
        return released;
    }

    public final void release() {
        synchronized (this) {
            if (released) return;
            released = true;
        }
        onRelease();
    }

    /** Called once, by the first release(). */
    protected void onRelease() {
    }
}
