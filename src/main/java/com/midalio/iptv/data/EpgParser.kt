package com.midalio.iptv.data

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.io.PushbackInputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream

/**
 * Minimal streaming XMLTV parser.
 *
 * Memory strategy:
 * - We keep ONLY current programme being built in memory (not whole XML).
 * - Programmes are bucketed by normalized channel key during the stream.
 * - At the end we sort each bucket by start time.
 *
 * Matching strategy:
 * - XMLTV `channel="ID"` in <programme> -> normalized key.
 * - We ALSO scan <channel> elements for display-name aliases and index each
 *   programme under every alias known for its channel id.
 */
object EpgParser {

    data class EpgData(
        val byChannelKey: Map<String, List<EpgProgramme>>,
        /** normalized-key -> url of the best icon for that key (first found). */
        val iconByKey: Map<String, String> = emptyMap()
    )

    /**
     * @param rawStream stream of the XMLTV file, plain or gzip-compressed.
     */
    fun parse(rawStream: InputStream): EpgData {
        val input = wrapMaybeGzip(rawStream)

        // normalized alias key -> programmes.
        val programmes = HashMap<String, MutableList<EpgProgramme>>()
        // guideId -> set of alias keys (normalized display names + ids).
        val aliases = HashMap<String, MutableSet<String>>()
        // guideId -> best icon url seen in <icon src=.../> outside programmes.
        val iconByGuideId = HashMap<String, String>()

        val parser = Xml.newPullParser()
        /**
         * With namespaces off, parser.name is the raw tag text, prefix included.
         */
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)

        var event = parser.eventType
        var curProgChannel = ""
        var curProgStart = 0L
        var curProgStop = 0L
        val curTitle = StringBuilder()
        val curDesc = StringBuilder()
        var inProgramme = false
        var inTitle = false
        var inDesc = false
        var channelId = ""
        var collectingDisplayName = false
        val sbDisplayName = StringBuilder()

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "channel" -> {
                        // This id stays set after </channel>, so later display-names and icons
                        // outside a programme attach to it. An empty id skips both.
                        channelId = parser.getAttributeValue(null, "id").orEmpty()
                        if (channelId.isNotEmpty()) {
                            aliases.getOrPut(channelId) { mutableSetOf() }
                                .add(normalize(channelId))
                        }
                    }
                    "display-name" -> {
                        collectingDisplayName = true
                        sbDisplayName.setLength(0)
                    }
                    "icon" -> {
                        // Only capture icons outside programmes, for the
                        // most recently seen channel id.
                        if (!inProgramme && channelId.isNotEmpty()) {
                            val src = parser.getAttributeValue(null, "src").orEmpty()
                            // The first icon per channel id wins.
                            if (src.isNotEmpty() && !iconByGuideId.containsKey(channelId)) {
                                iconByGuideId[channelId] = src
                            }
                        }
                    }
                    "programme" -> {
                        inProgramme = true
                        // A missing channel attribute normalizes to "", so such programmes share
                        // the "" bucket.
                        curProgChannel = parser.getAttributeValue(null, "channel").orEmpty()
                        curProgStart = parseXmltvTime(parser.getAttributeValue(null, "start"))
                        curProgStop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                        curTitle.setLength(0)
                        curDesc.setLength(0)
                    }
                    "title" -> if (inProgramme) {
                        inTitle = true
                        curTitle.setLength(0)
                    }
                    "desc" -> if (inProgramme) {
                        inDesc = true
                        curDesc.setLength(0)
                    }
                }
                XmlPullParser.TEXT -> {
                    // Only collect text for the element currently being captured.
                    when {
                        // Display-name text takes precedence if title or desc flags are also set.
                        collectingDisplayName -> sbDisplayName.append(parser.text)
                        inTitle -> curTitle.append(parser.text)
                        inDesc -> curDesc.append(parser.text)
                    }
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "display-name" -> {
                        collectingDisplayName = false
                        val name = sbDisplayName.toString().trim()
                        if (channelId.isNotEmpty() && name.isNotEmpty()) {
                            aliases.getOrPut(channelId) { mutableSetOf() }.add(normalize(name))
                        }
                    }
                    "title" -> inTitle = false
                    "desc" -> inDesc = false
                    "programme" -> {
                        inProgramme = false
                        // A programme that appears before its <channel> element, or whose id has
                        // no <channel>, is stored only under its normalized id.
                        val keys = aliases[curProgChannel] ?: mutableSetOf(normalize(curProgChannel))
                        // The same instance goes into every alias bucket, so a single programme
                        // can be reached by several keys.
                        val prog = EpgProgramme(
                            normalize(curProgChannel),
                            curProgStart,
                            curProgStop,
                            curTitle.toString().trim(),
                            curDesc.toString().trim()
                        )
                        // Index under every alias known for the channel id so far.
                        for (k in keys) {
                            programmes.getOrPut(k) {
                                mutableListOf()
                            }.add(prog)
                        }
                    }
                }
            }
            event = parser.next()
        }

        // Sort each bucket by start time.
        val out = HashMap<String, List<EpgProgramme>>()
        for ((k, list) in programmes) {
            // Sorted in place; these same lists become the returned buckets.
            if (list.size > 1) list.sortBy { it.start }
            out[k] = list
        }

        // Fan icons out to every alias so lookups by normalized name/tvgId succeed.
        val iconByKey = HashMap<String, String>()
        for ((id, url) in iconByGuideId) {
            val keys = aliases[id] ?: setOf(normalize(id))
            for (k in keys) iconByKey[k] = url
        }

        return EpgData(out, iconByKey)
    }

    /**
     * Best-effort channel logo lookup for a [Channel] using the same
     * tvg-id → epg-id → normalized-name aliasing as [nowNext].
     */
    fun iconFor(epg: EpgData, channel: Channel): String? {
        if (epg.iconByKey.isEmpty()) return null
        val candidates = LinkedHashSet<String>()
        if (channel.tvgId.isNotEmpty()) candidates.add(normalize(channel.tvgId))
        if (channel.epgChannelId.isNotEmpty()) candidates.add(normalize(channel.epgChannelId))
        candidates.add(normalize(channel.name))
        for (c in candidates) {
            val url = epg.iconByKey[c]
            if (!url.isNullOrEmpty()) return url
        }
        return null
    }

    /** Returns (current, next) for the given channel at the given epoch-seconds. */
    fun nowNext(epg: EpgData, channel: Channel, nowSec: Long): NowNext {
        // Candidate keys in priority order:
        //  1) tvg-id (if present)
        //  2) epg channel id (if present)
        //  3) normalized channel name (fallback)
        val candidates = LinkedHashSet<String>()
        if (channel.tvgId.isNotEmpty()) candidates.add(normalize(channel.tvgId))
        if (channel.epgChannelId.isNotEmpty()) candidates.add(normalize(channel.epgChannelId))
        candidates.add(normalize(channel.name))

        var list: List<EpgProgramme>? = null
        for (c in candidates) {
            val hit = epg.byChannelKey[c]
            // Empty buckets are skipped so a lower-priority key can still match.
            if (!hit.isNullOrEmpty()) { list = hit; break }
        }
        if (list == null) return NowNext(null, null)

        // Linear scan over the start-sorted list.
        var cur: EpgProgramme? = null
        var nxt: EpgProgramme? = null
        // This relies on start-sorted order. The first programme covering nowSec is current and
        // its successor is next. In a gap, current is null and next is the first upcoming
        // programme. Past the last programme, both are null.
        for (i in list.indices) {
            val p = list[i]
            // A programme whose stop failed to parse (0) can never be current.
            if (nowSec >= p.start && nowSec < p.stop) {
                cur = p
                nxt = list.getOrNull(i + 1)
                break
            }
            if (p.start > nowSec) { nxt = p; break }
        }
        return NowNext(cur, nxt)
    }

    // ----- helpers -----

    fun normalize(s: String): String {
        // Keeps only lowercased letters and digits. For example, "BBC One HD" becomes "bbconehd",
        // and a name of only symbols becomes "".
        val sb = StringBuilder()
        for (c in s.lowercase()) {
            if (c.isLetterOrDigit()) sb.append(c)
        }
        return sb.toString()
    }

    /** XMLTV date format: yyyyMMddHHmmss [+HHMM] */
    private fun parseXmltvTime(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        val t = raw.trim()
        return try {
            // The date part has no '-', so a '-' after index 8 can only start a negative offset.
            // For example, 14 digits then "+0200" is 19 chars and takes the "Z" pattern.
            val hasOffset = t.length > 14 && (t.contains('+') || t.lastIndexOf('-') > 8)
            val pattern = if (hasOffset) "yyyyMMddHHmmss Z" else "yyyyMMddHHmmss"
            // SimpleDateFormat needs the space that the "Z" pattern expects, so "…00+0200" becomes
            // "…00 +0200".
            val normalized = if (hasOffset && !t.contains(' ')) {
                // Insert space before the offset.
                val idx = t.indexOfFirst { it == '+' || (it == '-' && t.indexOf(it) > 8) }
                if (idx > 0) t.substring(0, idx) + " " + t.substring(idx) else t
            } else t
            // Values without an offset are read in the device's default time zone. The result is
            // epoch seconds, and any parse failure gives 0.
            SimpleDateFormat(pattern, Locale.US).parse(normalized)?.time?.div(1000) ?: 0L
        } catch (_: Exception) { 0L }
    }

    /** Wraps the stream in GZIP if it starts with the gzip magic bytes. */
    private fun wrapMaybeGzip(stream: InputStream): InputStream {
        val pushback = PushbackInputStream(stream, 2)
        // Unread in reverse order so the first byte is read first again; the pushback buffer of 2
        // holds exactly these two bytes.
        val m1 = pushback.read(); val m2 = pushback.read()
        if (m2 != -1) pushback.unread(m2)
        if (m1 != -1) pushback.unread(m1)
        // 0x1f 0x8b is the gzip magic number; anything else, including a stream shorter than two
        // bytes, is passed through as plain XML.
        val isGzip = (m1 == 0x1f) && (m2 == 0x8b)
        return if (isGzip) GZIPInputStream(pushback) else pushback
    }
}
