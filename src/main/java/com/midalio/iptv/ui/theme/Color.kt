package com.midalio.iptv.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta kolorów MidaLio
val FazaDark = Color(0xFF0E1116)
val FazaSurface = Color(0xFF171C24)
val FazaSurface2 = Color(0xFF20262F)
val FazaYellow = Color(0xFFFFC107)   // akcent
val FazaYellowDim = Color(0xFFB8860B)
val FazaText = Color(0xFFECEFF3)
val FazaTextDim = Color(0xFF9AA3AE)
val FazaRed = Color(0xFFE53935)
val FazaBlue = Color(0xFF2F6FE0)
val FazaBlueDeep = Color(0xFF1B3A6B) // przyciemnione niebieskie tło
/**
 * 0xF2 alpha leaves the panel about 95% opaque, so the background shows faintly.
 */
val FazaPanel = Color(0xF21A2230)    // półprzezroczysty panel menu
val FazaPanelHi = Color(0xF2223247)  // jaśniejszy wariant panelu
val FazaLive = Color(0xFFE53059)     // czerwień LIVE
