package com.midalio.iptv.data

/** Filtr listy kanałów. */
enum class ListFilter { ALL, FAVORITES, HIDDEN }
