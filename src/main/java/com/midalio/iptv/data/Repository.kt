/*
 * Loads a channel list from an Xtream server or an M3U playlist, and separately an EPG feed.
 * loadChannels picks the branch from cfg.mode, gets text from fetchText or pasted content, and
 * parses it with XtreamClient or M3uParser. It returns every failure as a ChannelsResult with no
 * channels and a message instead of throwing. loadEpg returns null on a blank address or any
 * error.
 */
package com.midalio.iptv.data

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Pobiera listę kanałów + EPG (wynik parsowania M3U lub Xtream). */
class Repository {

    /**
     * A non-null error always comes with an empty channel list, but epgUrl may still be filled
     * when the source answered with no channels.
     */
    data class ChannelsResult(
        val channels: List<Channel>,
        val epgUrl: String,
        val error: String? = null,
    )

    /** Ładuje listę kanałów w zależności od trybu (M3U / Xtream). */
    fun loadChannels(cfg: PlaylistConfig): ChannelsResult {
        /**
         * A return inside the when branches leaves the function directly, and any exception from
         * fetching or parsing lands in the catch below.
         */
        return try {
            when (cfg.mode) {
                SourceMode.XTREAM -> {
                    if (cfg.xtreamHost.isBlank())
                        return ChannelsResult(emptyList(), "", "Brak danych Xtream.")
                    // Passing fetchText gives Xtream requests the same timeouts and User-Agent as
                    // playlist downloads.
                    val r = XtreamClient.load(cfg, ::fetchText)
                    if (r.channels.isEmpty())
                        ChannelsResult(emptyList(), r.epgUrl,
                            "Nie znaleziono kanałów. Sprawdź adres/dane.")
                    else ChannelsResult(r.channels, r.epgUrl)
                }
                else -> {
                    val m3uText = when {
                        // Pasted content wins, so when both are set the URL is never fetched.
                        cfg.m3uContent.isNotBlank() -> cfg.m3uContent
                        cfg.m3uUrl.isNotBlank() -> fetchText(cfg.m3uUrl)
                        else -> return ChannelsResult(emptyList(), "", "Brak adresu listy M3U.")
                    }
                    val parsed = M3uParser.parse(m3uText)
                    // ifEmpty, not ifBlank, so an override of only spaces still replaces the
                    // playlist's tvg-url.
                    val epg = cfg.epgUrlOverride.ifEmpty { parsed.tvgUrl }
                    if (parsed.channels.isEmpty())
                        ChannelsResult(emptyList(), epg,
                            "Nie znaleziono kanałów. Sprawdź adres/dane.")
                    else ChannelsResult(parsed.channels, epg)
                }
            }
        } catch (e: Exception) {
            // If the exception has no message, the text ends with "null".
            ChannelsResult(emptyList(), "", "Błąd ładowania: ${e.message}")
        }
    }

    /** Pobiera i parsuje EPG z podanego adresu. */
    fun loadEpg(epgUrl: String): EpgParser.EpgData? {
        if (epgUrl.isBlank()) return null
        return try {
            // use closes the stream even when parsing throws.
            fetchStream(epgUrl).use { EpgParser.parse(it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun openConn(urlStr: String): HttpURLConnection {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        // Connecting may take up to 15 s, and each read may wait up to 60 s.
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "MidaLio-IPTV/1.0")
        return conn
    }

    private fun fetchText(urlStr: String): String {
        val conn = openConn(urlStr)
        try {
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun fetchStream(urlStr: String): InputStream {
        val conn = openConn(urlStr)
        // The caller must close this stream, as loadEpg does through use.
        return conn.inputStream
    }
}
