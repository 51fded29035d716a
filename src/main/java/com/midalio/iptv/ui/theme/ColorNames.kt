package com.midalio.iptv.ui.theme

// Nazwy używane przez ekran ustawień: te same kolory.
val fazaDark = FazaDark
val fazaSurface = FazaSurface
val fazaSurface2 = FazaSurface2
val fazaYellow = FazaYellow
val fazaText = FazaText
val fazaTextDim = FazaTextDim
