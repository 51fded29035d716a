package com.midalio.iptv.data

import kotlinx.serialization.Serializable

/** Jedna pozycja EPG. */
@Serializable
data class EpgProgramme(
    val channelKey: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val desc: String = "",
)
