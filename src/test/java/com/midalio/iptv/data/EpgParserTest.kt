/*
 * Parses one fixed XMLTV document under a forced GMT+1 default zone. It checks how channels are
 * matched to the guide, where now and next fall at programme edges, and that gzipped input parses
 * the same.
 */
package com.midalio.iptv.data

import java.io.ByteArrayOutputStream
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgParserTest {
    /**
     * The default zone is saved here and restored after each test, since parse changes it.
     */
    private val tz = TimeZone.getDefault()
    private val xml = """<tv>
        <channel id="tvp1.pl"><display-name>TVP 1 HD</display-name><icon src="http://i/tvp1.png"/></channel>
        <channel id="other"><display-name>Polsat</display-name></channel>
        <programme channel="other" start="20240101080000 +0000" stop="20240101090000 +0000"><title>P</title></programme>
        <programme channel="tvp1.pl" start="20240101120000" stop="20240101130000"><title>C</title></programme>
        <programme channel="tvp1.pl" start="20240101100000 +0200" stop="20240101110000 +0200"><title>A</title></programme>
        <programme channel="tvp1.pl" start="20240101040000-0500" stop="20240101050000-0500"><title>B</title></programme>
        </tv>"""
    /**
     * Offsets resolve to hours after day. A at 10:00 +0200 runs from 8 to 9, and B at 04:00 -0500
     * from 9 to 10. C, with no offset, runs from 11 to 12 in the forced zone. Now and next follow
     * start times, not file order.
     */
    private val h = 3600L
    private val day = 1704067200L // 2024-01-01T00:00Z

    @After fun restore() = TimeZone.setDefault(tz)

    private fun parse(): EpgParser.EpgData {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00")) // C is 11:00Z
        return EpgParser.parse(xml.byteInputStream())
    }

    private fun titles(d: EpgParser.EpgData, ch: Channel, t: Long) =
        EpgParser.nowNext(d, ch, t).let { listOf(it.now?.title, it.next?.title) }

    @Test fun aliases() {
        val d = parse()
        val byName = Channel("1", "TVP 1 HD", "u")
        // This tvg-id differs from the guide's channel id only in case, and it still matches.
        val byId = Channel("2", "x", "u", tvgId = "TVP1.pl")
        assertEquals(listOf("A", "B"), titles(d, byName, day + 8 * h))
        assertEquals(listOf("A", "B"), titles(d, byId, day + 8 * h))
        assertEquals("http://i/tvp1.png", EpgParser.iconFor(d, byName))
        assertEquals("http://i/tvp1.png", EpgParser.iconFor(d, byId))
        // tvg-id comes before the name "Polsat"
        assertEquals(listOf("A", "B"), titles(d, Channel("3", "Polsat", "u", tvgId = "tvp1.pl"), day + 8 * h))
    }

    @Test fun nowNextEdges() {
        val d = parse()
        val ch = Channel("1", "TVP 1 HD", "u")
        // At 9h A has just stopped, so a stop time is exclusive. At 10:30 nothing is on air, yet
        // next is C. At 12h C has ended and nothing follows.
        assertEquals(listOf("B", "C"), titles(d, ch, day + 9 * h))
        assertEquals(listOf(null, "C"), titles(d, ch, day + 10 * h + 1800))
        assertEquals(listOf("C", null), titles(d, ch, day + 12 * h - 1))
        assertEquals(listOf(null, null), titles(d, ch, day + 12 * h))
        assertNull(EpgParser.nowNext(d, Channel("4", "Nope", "u"), day + 9 * h).now)
    }

    @Test fun gzip() {
        val bytes = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(xml.toByteArray()) } }
        val plain = parse()
        // The same parse call takes the gzipped bytes with no flag and gives a result equal to the
        // plain parse.
        assertEquals(plain, EpgParser.parse(bytes.toByteArray().inputStream()))
    }
}
