// Stand-in for libVLC's Java API, used on the test/run class path only (see MediaPlayer.java).
package org.videolan.libvlc.interfaces;

import android.content.Context;

public interface ILibVLC {
    Context getAppContext();
}
