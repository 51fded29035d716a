package com.midalio.iptv.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the prepared listener, then releases the MediaPlayer, ignoring any exception either call
 * throws.
 */
internal class SystemHostPlayerDisposable(private val player: android.media.MediaPlayer) : DisposableEffectResult { override fun dispose() { try { player.setOnPreparedListener(null); player.release() } catch (e: Exception) {} } }
