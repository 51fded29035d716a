package com.midalio.iptv.data

/** Kanał z listy M3U lub Xtream; tvgId/epgChannelId wiążą go z EPG. */
data class Channel(
    val id: String,
    val name: String,
    val url: String,
    val logo: String = "",
    val group: String = "",
    val tvgId: String = "",
    val epgChannelId: String = "",
)
