// Stand-in for libVLC's Java API, used on the test/run class path only (see MediaPlayer.java).
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;

/** Keeps the context and the arguments; only {@code --http-user-agent=} is used. */
public class LibVLC extends VLCObject implements ILibVLC {
    private final Context appContext;
    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options == null ? List.of() : new ArrayList<>(options);
    }

    @Override
    public Context getAppContext() {
        return appContext;
    }

    /** The value of the last {@code --http-user-agent=} argument, or null. */
    String userAgent() {
        String ua = null;
        for (String o : options) {
            if (o != null && o.startsWith("--http-user-agent=")) ua = o.substring("--http-user-agent=".length());
        }
        return ua;
    }
}
