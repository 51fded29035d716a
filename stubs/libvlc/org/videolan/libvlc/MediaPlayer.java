// Stand-in for libVLC's Java API, used on the test/run class path only: libVLC's native engine
// cannot load on a desktop JVM. It does not decode; it opens the media's URL over HTTP and reports
// Playing or EncounteredError.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * play() opens the media's URL with an HTTP GET on a background thread and reads the start of the
 * body. A 2xx answer reports Buffering (100 %) then Playing; anything else reports EncounteredError.
 * Events are delivered on the main thread. There are no tracks.
 */
public class MediaPlayer extends VLCObject {
    private static final int TIMEOUT_MS = 5000;
    private static final int READ_LIMIT = 64 * 1024;

    public static class Event extends AbstractVLCEvent {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int Vout = 274;
        public static final int ESAdded = 276;

        private final float buffering;

        protected Event(int type) {
            this(type, 0f);
        }

        protected Event(int type, float buffering) {
            super(type);
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private IMedia media;
    private boolean playing;
    private boolean opening;
    /** Bumped whenever a pending open must no longer be reported (new media, pause, release). */
    private int generation;

    public MediaPlayer(ILibVLC libVlc) {
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    /** Replaces the media; like the real player this stops what was playing. */
    public synchronized void setMedia(IMedia media) {
        this.media = media;
        generation++;
        opening = false;
        playing = false;
    }

    public synchronized IMedia getMedia() {
        return media;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public void play() {
        final int gen;
        final IMedia m;
        synchronized (this) {
            if (isReleased() || media == null || playing || opening) return;
            opening = true;
            gen = ++generation;
            m = media;
        }
        Thread t = new Thread(() -> { boolean ok = open(m); mainHandler.post(() -> finishOpen(gen, ok)); }, "libvlc-stand-in-open");
        t.setDaemon(true);
        t.start();
    }

    public void pause() {
        synchronized (this) {
            if (isReleased()) return;
            generation++;
            opening = false;
            playing = false;
        }
        mainHandler.post(() -> dispatch(new Event(Event.Paused)));
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public TrackDescription[] getAudioTracks() {
        return new TrackDescription[0];
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    @Override
    protected synchronized void onRelease() {
        generation++;
        opening = false;
        playing = false;
        listener = null;
    }

    /** True when a GET of the media's URL answers 2xx and the start of its body can be read. */
    private static boolean open(IMedia m) {
        HttpURLConnection conn = null;
        try {
            URLConnection c = new URL(String.valueOf(m.getUri())).openConnection();
            if (!(c instanceof HttpURLConnection)) return false;
            conn = (HttpURLConnection) c;
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            String ua = m instanceof Media ? ((Media) m).userAgent() : null;
            if (ua != null && !ua.isEmpty()) conn.setRequestProperty("User-Agent", ua);
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) return false;
            // A live stream never ends, so only the start of the body is read.
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int total = 0;
                for (int n; total < READ_LIMIT && (n = in.read(buf)) != -1; ) total += n;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** On the main thread: reports the open's result unless it was superseded meanwhile. */
    private void finishOpen(int gen, boolean ok) {
        synchronized (this) {
            if (gen != generation || isReleased()) return;
            opening = false;
            playing = ok;
        }
        if (ok) {
            dispatch(new Event(Event.Buffering, 100f));
            dispatch(new Event(Event.Playing));
        } else {
            dispatch(new Event(Event.EncounteredError));
        }
    }

    private void dispatch(Event e) {
        EventListener l;
        synchronized (this) {
            if (isReleased()) return;
            l = listener;
        }
        if (l != null) l.onEvent(e);
    }
}
