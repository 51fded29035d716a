/*
 * Checks Repository.loadChannels: an error message for each missing source, inline M3U text used
 * before the URL, where the EPG URL comes from, and how an empty list and a failed fetch are
 * reported.
 */
package com.midalio.iptv.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RepositoryTest {
    private val repo = Repository()
    /**
     * A loopback port where nothing is expected to listen, so any fetch of this URL fails at once.
     */
    private val dead = "http://127.0.0.1:9/x.m3u"
    private val m3u = "#EXTM3U url-tvg=\"http://e/list.xml\"\n#EXTINF:-1,A\nhttp://s/a\n"

    @Test fun loadChannels() {
        assertEquals("Brak adresu listy M3U.", repo.loadChannels(PlaylistConfig()).error)
        // In Xtream mode the inline M3U text is not used, so the missing Xtream fields still give
        // an error.
        assertEquals("Brak danych Xtream.", repo.loadChannels(PlaylistConfig(SourceMode.XTREAM, m3uContent = m3u)).error)
        // the dead URL is never fetched
        val r = repo.loadChannels(PlaylistConfig(m3uUrl = dead, m3uContent = m3u))
        assertEquals(listOf(null, "http://e/list.xml", "A"), listOf(r.error, r.epgUrl, r.channels.single().name))
        assertEquals("http://e/o.xml", repo.loadChannels(PlaylistConfig(m3uContent = m3u, epgUrlOverride = "http://e/o.xml")).epgUrl)
        // The #EXTINF has no URL line after it, so no channel is made and the empty result becomes
        // an error.
        val none = repo.loadChannels(PlaylistConfig(m3uContent = "#EXTM3U\n#EXTINF:-1,A\n"))
        assertEquals("Nie znaleziono kanałów. Sprawdź adres/dane.", none.error)
        // With no inline text the dead URL is fetched. The failure comes back as an error with no
        // channels, not as an exception.
        val failed = repo.loadChannels(PlaylistConfig(m3uUrl = dead))
        assertTrue(failed.error, failed.error!!.startsWith("Błąd ładowania: ") && failed.channels.isEmpty())
    }
}
