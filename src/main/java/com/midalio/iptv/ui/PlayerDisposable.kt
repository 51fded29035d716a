/*
 * Cleans up an ExoPlayer when its Compose disposable effect ends: it detaches the listener first,
 * then releases the player.
 */
package com.midalio.iptv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposable(
  private val exoPlayer: ExoPlayer,
  private val listener: PlayerListener,
) : DisposableEffectResult {
  override fun dispose() {
    exoPlayer.removeListener(listener)
    exoPlayer.release()
  }
}
