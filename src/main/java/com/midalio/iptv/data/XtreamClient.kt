/*
 * Turns an Xtream server's live-stream listing into Channel objects through an injected fetch
 * function. It first reads the category list into an id-to-name map, then reads live streams and
 * gives each one a group, a stream URL built on the /live/ path and the epg_channel_id as its
 * tvgId. The EPG address is the server's xmltv.php unless the config overrides it.
 */
package com.midalio.iptv.data

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Pobiera listę kanałów z serwera Xtream (player_api.php). */
object XtreamClient {

    private val json = Json { ignoreUnknownKeys = true }

    data class XtreamResult(val channels: List<Channel>, val epgUrl: String)

    /**
     * This uses form encoding, so a space becomes '+' in the query; the path takes it as %20.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** [fetch] zwraca tekst odpowiedzi dla danego adresu API (rzuca błąd przy awarii). */
    fun load(cfg: PlaylistConfig, fetch: (String) -> String): XtreamResult {
        val base = cfg.xtreamHost.trimEnd('/')
        val u = enc(cfg.xtreamUser)
        val p = enc(cfg.xtreamPass)
        val apiBase = "$base/player_api.php?username=$u&password=$p"

        val catMap = HashMap<String, String>()
        try {
            // A failure here is swallowed and leaves catMap empty, so every channel falls into
            // "Inne".
            val catJson = json.parseToJsonElement(fetch("$apiBase&action=get_live_categories")).jsonArray
            for (el in catJson) {
                val o = el.jsonObject
                // contentOrNull gives the text of numeric and string ids alike, such as "5", so
                // they match the stream's category_id.
                val cid = o["category_id"]?.jsonPrimitive?.contentOrNull ?: continue
                catMap[cid] = o["category_name"]?.jsonPrimitive?.contentOrNull ?: "Inne"
            }
        } catch (_: Exception) { /* kategorie opcjonalne */ }

        val channels = ArrayList<Channel>()
        /**
         * This call is outside any try, so a failure reaches the caller, where Repository reports
         * it as an error.
         */
        val streamsJson = json.parseToJsonElement(fetch("$apiBase&action=get_live_streams")).jsonArray
        for (el in streamsJson) {
            val o = el.jsonObject
            // Entries without a stream_id are dropped.
            val streamId = o["stream_id"]?.jsonPrimitive?.contentOrNull ?: continue
            val name = o["name"]?.jsonPrimitive?.contentOrNull ?: "Kanał $streamId"
            val logo = o["stream_icon"]?.jsonPrimitive?.contentOrNull ?: ""
            val catId = o["category_id"]?.jsonPrimitive?.contentOrNull ?: ""
            val epgId = o["epg_channel_id"]?.jsonPrimitive?.contentOrNull ?: ""
            val group = catMap[catId] ?: "Inne"
            // A password "x y" is encoded as "x+y" and then put in the path as "x%20y".
            val streamUrl = "$base/live/${u.replace("+", "%20")}/${p.replace("+", "%20")}/$streamId.m3u8"
            channels.add(
                Channel(
                    id = "x_$streamId", name = name, url = streamUrl, logo = logo,
                    group = group, tvgId = epgId, epgChannelId = epgId,
                )
            )
        }

        val epgUrl = cfg.epgUrlOverride.ifEmpty { "$base/xmltv.php?username=$u&password=$p" }
        return XtreamResult(channels, epgUrl)
    }
}
