/*
 * Parses M3U playlist text into channels plus an EPG source URL in a single pass over its lines.
 * Each EXTINF line, and any EXTGRP line after it, fills pending fields. The next line not starting
 * with # is taken as the stream URL, turned into a channel from those fields, and the fields are
 * then cleared.
 */
package com.midalio.iptv.data

/**
 * Parser playlisty M3U.
 * Obsługuje: url-tvg/x-tvg-url, EXTINF, EXTGRP; pozostałe linie zaczynające się od # są pomijane.
 */
object M3uParser {

    private val attrRegex = Regex("([a-zA-Z0-9-]+)=\"([^\"]*)\"")

    fun parse(content: String): M3uResult {
        val channels = mutableListOf<Channel>()
        var tvgUrl = ""

        var pendingName = ""
        var pendingLogo = ""
        var pendingGroup = ""
        var pendingEpgId = ""

        // The trim below also strips a trailing \r, so CRLF files parse the same as LF files.
        for (raw in content.split("\n")) {
            val line = raw.trim()
            if (line.isEmpty()) continue

            if (line.startsWith("#EXTM3U")) {
                // Pusty atrybut nie nadpisuje wcześniej ustawionego adresu EPG
                val u = attr(line, "url-tvg").ifEmpty { attr(line, "x-tvg-url") }
                if (u.isNotEmpty()) {
                    // When several comma-separated EPG URLs are given, only the first is kept.
                    tvgUrl = u.split(",").firstOrNull()?.trim() ?: u
                }
            } else if (line.startsWith("#EXTINF")) {
                pendingEpgId = attr(line, "tvg-id")
                pendingLogo = attr(line, "tvg-logo")
                pendingGroup = attr(line, "group-title")
                // Nazwa po ostatnim przecinku
                val tvgName = attr(line, "tvg-name")
                val comma = line.lastIndexOf(',')
                // The name is taken after the last comma, so "Foo, Bar" yields "Bar". It falls
                // back to tvg-name when there is no comma or the comma ends the line.
                pendingName = if (comma >= 0 && comma < line.length - 1) {
                    line.substring(comma + 1).trim()
                } else tvgName
                if (pendingName.isEmpty()) pendingName = tvgName
            } else if (line.startsWith("#EXTGRP")) {
                val g = line.substringAfter(":", "").trim()
                if (g.isNotEmpty()) pendingGroup = g
            } else if (!line.startsWith("#")) {
                // Linia z URL
                val url = line
                // For example, a third unnamed channel becomes "Kanał 3".
                val name = if (pendingName.isNotEmpty()) pendingName else "Kanał ${channels.size + 1}"
                // Entries that share a tvg-id, or that have no tvg-id and the same URL, get the
                // same id.
                val id = pendingEpgId.ifEmpty { stableId(url) }
                channels.add(
                    Channel(
                        id = id,
                        name = name,
                        url = url,
                        logo = pendingLogo,
                        group = pendingGroup.ifEmpty { "Inne" },
                        tvgId = pendingEpgId
                    )
                )
                // A URL line with no EXTINF line before it therefore gets the default name and
                // group.
                pendingName = ""; pendingLogo = ""; pendingGroup = ""; pendingEpgId = ""
            }
        }
        return M3uResult(channels, tvgUrl)
    }

    /**
     * Keys match case-insensitively, and only double-quoted values count. The first match wins.
     */
    private fun attr(line: String, key: String): String {
        for (m in attrRegex.findAll(line)) {
            if (m.groupValues[1].equals(key, ignoreCase = true)) return m.groupValues[2]
        }
        return ""
    }

    /** Stabilny identyfikator, gdy lista nie ma tvg-id. */
    private fun stableId(url: String): String = "u_" + url.hashCode()
}
