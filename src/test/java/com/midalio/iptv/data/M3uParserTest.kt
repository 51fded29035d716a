/*
 * Checks M3U parsing: the guide URL in the header, the attributes of each entry, fallbacks for
 * missing fields, and URLs that have no #EXTINF before them.
 */
package com.midalio.iptv.data

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {
    @Test fun entries() {
        val r = M3uParser.parse(
            "#EXTM3U x-tvg-url=\"http://e/a.xml, http://e/b.xml\"\r\n" +
                "#EXTINF:-1 tvg-id=\"tv1\" tvg-logo=\"http://l/1.png\" group-title=\"News\",TV, One\r\n" +
                "http://s/1\r\n" +
                "#EXTINF:-1 tvg-name=\"Two\",\r\n#EXTGRP:Sport\r\nhttp://s/2\r\n" +
                "http://s/3\n"
        )
        // The header uses CRLF line ends and lists two guide URLs separated by a comma. Only the
        // first one is expected back.
        assertEquals("http://e/a.xml", r.tvgUrl)
        val (a, b, c) = r.channels
        // The expected name "One" is the text after the last comma of the #EXTINF line, trimmed.
        assertEquals(listOf("tv1", "One", "http://s/1", "http://l/1.png", "News"), listOf(a.id, a.name, a.url, a.logo, a.group))
        // With no tvg-id, the id is "u_" plus the hash of the stream URL. An empty title falls
        // back to tvg-name. #EXTGRP gives the group when there is no group-title.
        assertEquals(listOf("u_" + "http://s/2".hashCode(), "Two", "Sport"), listOf(b.id, b.name, b.group))
        // a bare URL line takes nothing from the entries before it
        assertEquals(listOf("", "", "Inne", "Kanał 3"), listOf(c.tvgId, c.logo, c.group, c.name))
        // url-tvg is accepted as well as x-tvg-url.
        assertEquals("http://e/g.xml", M3uParser.parse("#EXTM3U url-tvg=\"http://e/g.xml\"\n").tvgUrl)
    }
}
