/*
 * Turns ExoPlayer events into PlaybackState updates. Each callback builds a copy of st.value with
 * only the fields that event affects, and passes it to setState together with onState. Track
 * changes also rebuild audioMap, whose positions are the ids given to TrackInfo. A player error
 * changes no state text; it marks buffering and increments retrySignal.
 */
package com.midalio.iptv.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize

internal class ExoHostListener(private val st: androidx.compose.runtime.MutableState<PlaybackState>, private val onState: (PlaybackState) -> Unit, private val audioMap: SnapshotStateList<Pair<Tracks.Group, Int>>, private val retrySignal: androidx.compose.runtime.MutableIntState) : Player.Listener {
    /**
     * The error is cleared once playback runs and kept while paused or stopped.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) { setState(onState, st, st.value.copy(playing = isPlaying, error = (if (isPlaying) null else st.value.error))) }

    /**
     * Only STATE_READY clears the error; buffering is true only in STATE_BUFFERING.
     */
    override fun onPlaybackStateChanged(state: Int) { setState(onState, st, st.value.copy(buffering = state == Player.STATE_BUFFERING, error = (if (state == Player.STATE_READY) null else st.value.error))) }

    override fun onVideoSizeChanged(size: VideoSize) = setState(onState, st, st.value.copy(videoHeight = size.height))

    override fun onTracksChanged(tracks: Tracks) {
        // The map is rebuilt on every change, so ids restart at 0 and stay equal to the audioMap
        // positions.
        audioMap.clear()
        val ats = mutableListOf<TrackInfo>()
        var vc = ""
        var ac = ""
        for (g in tracks.groups) {
            if (g.type == C.TRACK_TYPE_AUDIO) for (i in 0 until g.length) {
                val f = g.getTrackFormat(i)
                val lang = f.language ?: "und"
                val lab = f.label
                // For example, label "Main" with no language gives "Main (und)", and no label with
                // language "en" gives "en".
                val name = if (lab != null) "${lab} ($lang)" else lang
                audioMap.add(g to i)
                // Ids count audio tracks across all groups, so two groups of two tracks each give
                // ids 0 to 3.
                ats.add(TrackInfo(audioMap.size - 1, name))
                // Only the first selected audio track sets the codec; later selected tracks are
                // ignored.
                if (g.isTrackSelected(i) && ac.isEmpty()) ac = prettyMime(f.sampleMimeType)
            }

            if (g.type == C.TRACK_TYPE_VIDEO) for (i in 0 until g.length) if (g.isTrackSelected(i) && vc.isEmpty()) vc = prettyMime(g.getTrackFormat(i).sampleMimeType)
        }

        setState(onState, st, st.value.copy(audioTracks = ats, videoCodec = vc, audioCodec = ac))
    }

    /**
     * Each error adds 1 to retrySignal, and buffering is shown in place of an error message.
     */
    override fun onPlayerError(e: PlaybackException) { setState(onState, st, st.value.copy(buffering = true, error = null)); retrySignal.intValue = retrySignal.intValue + 1 }

}
