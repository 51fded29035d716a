// Stand-in for libVLC's Java API, used on the test/run class path only (see MediaPlayer.java).
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    Uri getUri();

    void addOption(String option);

    void setHWDecoderEnabled(boolean enabled, boolean force);

    abstract class Track {
        public final int id;

        protected Track(int id) {
            this.id = id;
        }
    }

    class VideoTrack extends Track {
        public final int height;
        public final int width;

        public VideoTrack(int id, int width, int height) {
            super(id);
            this.width = width;
            this.height = height;
        }
    }
}
