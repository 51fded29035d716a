/*
 * Removes the listener first, then releases the ExoPlayer when the Compose effect is disposed.
 */
package com.midalio.iptv.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ExoHostPlayerDisposable(private val exo: androidx.media3.exoplayer.ExoPlayer, private val listener: ExoHostListener) : DisposableEffectResult { override fun dispose() { exo.removeListener(listener); exo.release() } }
