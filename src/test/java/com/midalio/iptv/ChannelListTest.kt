package com.midalio.iptv

import androidx.compose.ui.test.performClick
import com.midalio.iptv.data.AppState
import com.midalio.iptv.data.Playlist
import com.midalio.iptv.data.PlaylistConfig
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelListTest : AppTest() {
    /**
     * AppTest's rule calls this after the server has started, so server.base() is already known
     * here; playlist a is active and its favorites are stored in this order.
     */
    override fun savedState() = AppState(
        playlists = listOf(
            Playlist("a", "Lista", PlaylistConfig(m3uUrl = "${server.base()}/lista.m3u"), favorites = listOf("film.pl", "wiadomosci24.pl")),
            Playlist("gz", "Lista GZ", PlaylistConfig(m3uUrl = "${server.base()}/lista.m3u", epgUrlOverride = "${server.base()}/guide.xml.gz")),
        ),
        activeId = "a",
        logoBaseUrl = "${server.base()}/logos",
    )

    @Test
    fun filtersAndGroupPills() {
        waitFor("Wiadomości 24")
        click("Ulubione")
        assertTrue(top("Kanał Filmowy") < top("Wiadomości 24")) // saved order, not list order
        text("Arena Sport").assertDoesNotExist()
        click("Wszystkie")
        click("Sport")
        text("Arena Sport").assertExists()
        text("Wiadomości 24").assertDoesNotExist()
    }

    @Test
    fun starAndEyeChangeTheListsAndAreKept() {
        waitFor("Martwy Kanał")
        rowIcon("Arena Sport", "Ulubiony").performClick()
        rowIcon("Martwy Kanał", "Ukryj").performClick()
        text("Martwy Kanał").assertDoesNotExist()
        click("Ukryte")
        text("Martwy Kanał").assertExists()
        text("Arena Sport").assertDoesNotExist()
        click("Ulubione")
        text("Arena Sport").assertExists()

        // stored polls Storage while the main looper runs, so the delayed save has time to land;
        // arena.pl is appended after the two saved favorites, and martwy.pl is the only hidden
        // channel.
        stored { saved ->
            saved.playlists.firstOrNull()?.let {
                it.favorites == listOf("film.pl", "wiadomosci24.pl", "arena.pl") && it.hiddenChannels == setOf("martwy.pl")
            } == true
        }
    }

    @Test
    fun guideOnTheRowsAndLogosFromListGuideOrBase() {
        waitFor("▶ Serwis Informacyjny") // url-tvg of the list, with no action by the user
        until {
            listOf("wiadomosci24", "muzyka", "bajki24").all { l -> server.requests().any { it.startsWith("GET /logos/$l.png ") } }
        }
        click("Lista ▾")
        click("Lista GZ")
        waitFor("▶ Mecz Dnia")
        assertTrue(server.requests().any { it.startsWith("GET /guide.xml.gz ") })
    }
}
