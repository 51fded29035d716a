/*
 * Describes one serializable playlist: its id, name, config, favorites, and hidden channel and
 * group sets.
 */
package com.midalio.iptv.data

import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so input being decoded may omit the other fields.
 */
@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val config: PlaylistConfig = PlaylistConfig(),
    val favorites: List<String> = emptyList(),
    val hiddenChannels: Set<String> = emptySet(),
    val hiddenGroups: Set<String> = emptySet()
)
