/*
 * Serializable snapshot of the playlists and the playback engine, decoding, guide, logo, skin and
 * backup settings; every field has a default, so decoding fills in any field the input omits.
 */
package com.midalio.iptv.data

import kotlinx.serialization.Serializable

@Serializable
data class AppState(
    val playlists: List<Playlist> = emptyList(),
    val activeId: String = "",
    val lastChannelId: String = "",
    val engine: Engine = Engine.EXO,
    val vlcDecoding: VlcDecode = VlcDecode.AUTO,
    val defaultEpgUrl: String = "https://epg.ovh/pl.xml",
    val logoBaseUrl: String = "",
    val skin: Skin = Skin.KLASYCZNY,
    val cloudCode: String = "",
    /** Endpoint chmurowych kopii zapasowych (bez logowania). */
    val backupUrl: String = "https://backup.example/kopia.php",
)
