/*
 * Bundles the next function with its channel list and two states into a callback that takes no
 * arguments.
 */
package com.midalio.iptv.ui

import androidx.compose.runtime.MutableIntState
import com.midalio.iptv.data.Channel

class NextAction(
  private val list: List<Channel>,
  private val index: MutableIntState,
  private val showTrigger: MutableIntState,
) : () -> Unit {
  override fun invoke() { next(list, index, showTrigger) }
}
