/*
 * Bundles prev with its index and trigger states into a no-argument callback.
 */
package com.midalio.iptv.ui

import androidx.compose.runtime.MutableIntState

class PrevAction(
  private val index: MutableIntState,
  private val showTrigger: MutableIntState,
) : () -> Unit {
  override fun invoke() { prev(index, showTrigger) }
}
