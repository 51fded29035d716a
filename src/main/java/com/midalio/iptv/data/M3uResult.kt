package com.midalio.iptv.data

/** Wynik parsowania M3U: lista kanałów + URL źródłowy EPG. */
data class M3uResult(
    val channels: List<Channel>,
    val tvgUrl: String
)
