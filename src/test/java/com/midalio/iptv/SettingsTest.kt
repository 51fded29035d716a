/*
 * Holds helpers shared by the app tests. One is a pasted two-channel playlist whose streams and
 * backup endpoint point at the test server and whose default guide is empty. Extension functions
 * open the playback settings, go back to the channels and count server requests by prefix.
 * SettingsTest starts from that state and checks that the skin, the default guide address and the
 * logo base are each saved to storage and change what the channel list shows.
 */
package com.midalio.iptv

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.midalio.iptv.data.AppState
import com.midalio.iptv.data.Playlist
import com.midalio.iptv.data.PlaylistConfig
import com.midalio.iptv.data.Skin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** A pasted list without url-tvg, streams on the stand-in, no default EPG, backups on the stand-in. */
fun pastedState(base: String) = AppState(
    playlists = listOf(Playlist("p1", "Wklejona", PlaylistConfig(m3uContent = """
        #EXTM3U
        #EXTINF:-1 tvg-id="wiadomosci24.pl" group-title="Informacje",Wiadomości 24
        $base/stream/index.m3u8?ch=1
        #EXTINF:-1 tvg-id="bajki.pl" group-title="Dzieci",Bajki 24
        $base/stream/index.m3u8?ch=5
        """.trimIndent()), favorites = listOf("bajki.pl"))),
    activeId = "p1",
    defaultEpgUrl = "",
    backupUrl = "$base/kopia.php",
)

/** Ustawienia -> "⚙ Odtwarzanie i EPG  •  silnik: ...". */
fun AppTest.openPlayback() {
    compose.onNodeWithContentDescription("Ustawienia").performClick()
    compose.onNodeWithText("⚙ Odtwarzanie i EPG", substring = true).performClick()
}

/** From "Odtwarzanie i EPG" through the list of playlists back to the channel list. */
fun AppTest.backToChannels() = repeat(2) { compose.onNodeWithContentDescription("Back").performClick() }

/**
 * Counts at once without waiting; callers wrap it in until when the request may still be pending.
 */
fun AppTest.requested(prefix: String) = server.requests().count { it.startsWith(prefix) }

/**
 * Native graphics, so captureToImage returns real pixels for the background comparisons.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppTest() {
    override fun savedState() = pastedState(server.base())

    /**
     * The settings page has more than one Zapisz button: index 0 saves the XMLTV address and index
     * 1 the logo base, as used below.
     */
    private fun save(i: Int) = compose.onAllNodesWithText("Zapisz")[i].performScrollTo().performClick()

    @Test
    fun skinRepaintsTheBackgroundAndIsKept() {
        openPlayback()
        fun background() = compose.onRoot().captureToImage().asAndroidBitmap()
            .let { it.getPixel(it.width - 4, it.height / 2) } // right of the padded column
        val klasyczny = background()
        click("Noc")
        val noc = background()
        assertNotEquals(klasyczny, noc)
        stored { it.skin == Skin.NOC }
        click("Kameleon")
        assertNotEquals(noc, background())
        stored { it.skin == Skin.KAMELEON }
        click("Klasyczny")
        // Going back to the first skin must give exactly the first pixel again.
        assertEquals(klasyczny, background())
        stored { it.skin == Skin.KLASYCZNY }
    }

    @Test
    fun defaultEpgFromThePresetsOrAnAddressIsSavedShownAndRefreshed() {
        waitFor("Bajki 24")
        // With no url-tvg and an empty default guide, no programme is shown before the address is
        // set.
        text("▶ Przygody Misia").assertDoesNotExist()
        openPlayback()
        click("Gotowe źródła EPG")
        click("epg.ovh  pl.gz — 5 dni (GZ)")
        text("https://epg.ovh/pl.gz").assertExists() // filled, not saved: an outside host
        val guide = "${server.base()}/guide.xml.gz"
        type("Adres XMLTV (xml lub gz)", guide)
        save(0)
        stored { it.defaultEpgUrl == guide }
        backToChannels()
        waitFor("▶ Serwis Informacyjny")
        text("▶ Przygody Misia").assertExists()
        // Guide loads are counted before the refresh, so the wait below only passes on a new
        // request.
        val loads = requested("GET /guide.xml.gz ")
        openPlayback()
        click("Odśwież EPG")
        until { requested("GET /guide.xml.gz ") > loads }
    }

    @Test
    fun logoBaseIsSavedAndSwitchedOff() {
        waitFor("B") // Bajki 24 has no logo in the list or a guide: its initial stands in
        openPlayback()
        type("Adres bazowy logo (puste = wyłączone)", "${server.base()}/logos/")
        save(1)
        stored { it.logoBaseUrl == "${server.base()}/logos/" }
        backToChannels()
        // Once the base is set, the logo file for Bajki 24 is fetched from it and replaces the
        // initial.
        until { requested("GET /logos/bajki24.png ") > 0 }
        text("B").assertDoesNotExist()
        openPlayback()
        // Wyłącz empties the address, both shown and stored, and the initial comes back.
        click("Wyłącz")
        text("${server.base()}/logos/").assertDoesNotExist()
        stored { it.logoBaseUrl == "" }
        backToChannels()
        waitFor("B")
    }
}
