/*
 * Maps each Skin to three looks: an accent line color, a translucent menu panel brush and an
 * opaque full background brush. Only the background is composable, because the KAMELEON case
 * animates. Each when covers every Skin entry with no else, so a new entry won't compile until all
 * three functions handle it.
 */
package com.midalio.iptv.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.midalio.iptv.data.Skin

/** Linia-akcent u dołu panelu pasująca do skina. */
fun skinAccentBottom(skin: Skin): Color = when (skin) {
    // The 0xF2 and 0xE6 alpha bytes keep the accent slightly see-through over the content behind
    // it.
    Skin.KLASYCZNY -> Color(0xF20B1422)
    Skin.NOC -> Color(0xF2000000)
    Skin.KAMELEON -> Color(0xE65B2A8C)
}

/** Gradient w kolumnie menu (panel). */
fun skinPanel(skin: Skin): Brush = when (skin) {
    Skin.KLASYCZNY -> Brush.verticalGradient(listOf(Color(0xF20E1116), Color(0xF20B0D11)))
    Skin.NOC -> Brush.verticalGradient(listOf(Color(0xF2000000), Color(0xE62A2F38), Color(0xF2000000)))
    // With no start or end, linearGradient runs from the top-left to the bottom-right corner. It
    // reuses four background colors at lower alpha.
    Skin.KAMELEON -> Brush.linearGradient(listOf(Color(0xE61B2A6B), Color(0xE65B2A8C), Color(0xE60E6E6E), Color(0xE68C2A6B)))
}

/** Tło pasujące do skina; KAMELEON płynnie przesuwa gradient. */
@Composable
fun skinBrush(skin: Skin): Brush = when (skin) {
    Skin.KLASYCZNY -> Brush.verticalGradient(listOf(Color(0xFF0E1116), Color(0xFF0B0D11)))
    Skin.NOC -> Brush.linearGradient(
        listOf(
            Color(0xFF000000), Color(0xFF15191F), Color(0xFF2A2F38),
            Color(0xFF14181E), Color(0xFF000000),
        ),
    )
    Skin.KAMELEON -> {
        // The transition is remembered in composition, which is why skinBrush must be @Composable.
        // Leaving KAMELEON drops the animation.
        val tr = rememberInfiniteTransition(label = "kameleon")
        // t runs linearly from 0 to 1 over 9 s, then back again.
        val t by tr.animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Reverse),
            label = "kameleon_t",
        )
        val cols = listOf(
            Color(0xFF1B2A6B), Color(0xFF5B2A8C), Color(0xFF0E6E6E),
            Color(0xFF8C2A6B), Color(0xFF2A6FE0),
        )
        // At t=0 the axis runs from (0,0) down to (0,1600). At t=1 it runs from (1000,0) to (0,0),
        // so the colors sweep across and back.
        Brush.linearGradient(
            colors = cols,
            start = Offset(1000f * t, 0f),
            end = Offset(0f, 1600f * (1f - t)),
        )
    }
}
