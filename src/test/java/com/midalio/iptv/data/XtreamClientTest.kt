/*
 * Drives XtreamClient.load with a fake fetch function that answers by URL, so the request, channel
 * and guide addresses it builds can be checked without a server.
 */
package com.midalio.iptv.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class XtreamClientTest {
    private val cfg = PlaylistConfig(SourceMode.XTREAM, xtreamHost = "http://h:8080/", xtreamUser = "a b", xtreamPass = "p&q")
    /**
     * In the query string the user and password are form-encoded: a space becomes + and & becomes
     * %26.
     */
    private val api = "http://h:8080/player_api.php?username=a+b&password=p%26q"

    @Test fun load() {
        val r = XtreamClient.load(cfg) {
            when (it) {
                "$api&action=get_live_categories" -> """[{"category_id":"1","category_name":"News"}]"""
                "$api&action=get_live_streams" -> """[{"stream_id":7,"name":"N","category_id":"1","epg_channel_id":"n.pl"},
                    {"name":"no id"},{"stream_id":8,"name":"X","category_id":"9"}]"""
                else -> error(it)
            }
        }
        // The entry without a stream_id is dropped, ids get the x_ prefix, and category 9, which
        // is absent from the categories, falls back to Inne.
        assertEquals(listOf("x_7", "x_8"), r.channels.map { it.id })
        assertEquals(listOf("News", "Inne"), r.channels.map { it.group })
        assertEquals("n.pl", r.channels[0].tvgId)
        // In the stream path the space is percent-encoded as %20 rather than +.
        assertEquals("http://h:8080/live/a%20b/p%26q/7.m3u8", r.channels[0].url)
        assertEquals("http://h:8080/xmltv.php?username=a+b&password=p%26q", r.epgUrl)
    }

    @Test fun failures() {
        // A failed category fetch still yields channels, all in Inne, and epgUrlOverride replaces
        // the xmltv.php address; a failed stream fetch throws instead.
        val r = XtreamClient.load(cfg.copy(epgUrlOverride = "http://e/g.xml")) {
            if ("categories" in it) error("down") else """[{"stream_id":1,"category_id":"1"}]"""
        }
        assertEquals("Inne", r.channels.single().group)
        assertEquals("http://e/g.xml", r.epgUrl)
        assertThrows(IllegalStateException::class.java) {
            XtreamClient.load(cfg) { if ("streams" in it) error("down") else "[]" }
        }
    }
}
