/*
 * Mirrors ExoPlayer events into three Compose states: whether playback runs, whether it is
 * buffering, and the error text to show.
 */
package com.midalio.iptv.ui

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerListener(
    private val playing: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMsg: androidx.compose.runtime.MutableState<String?>,
    private val buffering: androidx.compose.runtime.MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
        // Playback actually starting clears any earlier error message.
        if (isPlaying) errorMsg.value = null
    }
    override fun onPlaybackStateChanged(state: Int) {
        // Recomputed on every state change, so leaving buffering resets the flag.
        buffering.value = (state == Player.STATE_BUFFERING)
        if (state == Player.STATE_READY) errorMsg.value = null
        // An ended stream is shown as an error rather than silently stopping.
        if (state == Player.STATE_ENDED) errorMsg.value = "Strumień zakończony lub niedostępny."
    }
    override fun onPlayerError(error: PlaybackException) {
        errorMsg.value = "Nie można odtworzyć kanału.\nNieobsługiwany format lub strumień niedostępny."
    }
}
