// Stand-in for libVLC's Java API, used on the test/run class path only (see MediaPlayer.java).
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

/** A real (empty) View, so it can be placed in a layout; nothing is drawn into it. */
public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
