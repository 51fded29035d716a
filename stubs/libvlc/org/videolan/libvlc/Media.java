// Stand-in for libVLC's Java API, used on the test/run class path only (see MediaPlayer.java).
package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

/** Keeps the Uri and its options; {@code :http-user-agent=} gives the User-Agent. */
public class Media extends VLCObject implements IMedia {
    private final ILibVLC libVlc;
    private final Uri uri;
    private final List<String> options = new ArrayList<>();

    public Media(ILibVLC libVlc, Uri uri) {
        this.libVlc = libVlc;
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public synchronized void addOption(String option) {
        options.add(option);
    }

    /** Nothing is decoded here, so the decoder choice has no effect. */
    @Override
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** The media's own {@code :http-user-agent=} option, else the LibVLC's argument, else null. */
    synchronized String userAgent() {
        String ua = null;
        for (String o : options) {
            if (o != null && o.startsWith(":http-user-agent=")) ua = o.substring(":http-user-agent=".length());
        }
        if (ua == null && libVlc instanceof LibVLC) ua = ((LibVLC) libVlc).userAgent();
        return ua;
    }
}
