package com.midalio.iptv.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the event listener, detaches views and releases the player, then releases the LibVLC
 * instance last.
 */
internal class VlcHostPlayerDisposable(private val player: org.videolan.libvlc.MediaPlayer, private val libVlc: org.videolan.libvlc.LibVLC) : DisposableEffectResult { override fun dispose() { player.setEventListener(null); player.detachViews(); player.release(); libVlc.release() } }
