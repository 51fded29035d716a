package com.midalio.iptv.data

import kotlinx.serialization.Serializable

/**
 * Playlist source configuration, serialized with kotlinx.serialization.
 */
@Serializable
data class PlaylistConfig(
    val mode: SourceMode = SourceMode.M3U,
    val m3uUrl: String = "",
    val m3uContent: String = "",
    val xtreamHost: String = "",
    val xtreamUser: String = "",
    val xtreamPass: String = "",
    val epgUrlOverride: String = "",
    val userAgent: String = "",
)
