/*
 * Removes the stored lifecycle observer from its owner's lifecycle when the Compose effect is
 * disposed.
 */
package com.midalio.iptv.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ExoHostLifecycleDisposable(private val owner: androidx.lifecycle.LifecycleOwner, private val observer: androidx.lifecycle.LifecycleEventObserver) : DisposableEffectResult { override fun dispose() { owner.lifecycle.removeObserver(observer) } }
