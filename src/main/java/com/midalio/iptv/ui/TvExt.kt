/*
 * Gives any element a gold border while it holds focus. composed gives each element its own
 * remembered focus flag, so one focused item does not outline the others.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.midalio.iptv.ui.theme.FazaYellow

/** Marker palcem/padem: złota ramka gdy element ma fokus. */
fun Modifier.focusBorder(shape: Shape = RoundedCornerShape(10.dp)): Modifier = composed {
    // This flag only changes if the element is focusable, for example through a clickable or
    // focusable further down the chain.
    var focused by remember { mutableStateOf(false) }
    this
        .onFocusChanged { focused = it.isFocused }
        .border(if (focused) 3.dp else 0.dp, if (focused) FazaYellow else Color.Transparent, shape)
}
