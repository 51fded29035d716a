package com.midalio.iptv.ui

/** One audio track as the player lists it; id is what PlaybackHost's selectedAudio takes. */
data class TrackInfo(val id: Int, val label: String)

/** Captured from player events and reported to the screen. */
data class PlaybackState(val playing: Boolean = false, val buffering: Boolean = true, val error: String? = null, val videoHeight: Int = 0, val audioTracks: List<TrackInfo> = emptyList(), val videoCodec: String = "", val audioCodec: String = "")
