// Stand-in for libVLC's Java API, used on the test/run class path only (see MediaPlayer.java).
package org.videolan.libvlc.util;

/** Only a type for MediaPlayer.attachViews; the app passes null. */
public class DisplayManager {
}
