package com.midalio.iptv

import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import com.midalio.iptv.data.AppState
import com.midalio.iptv.data.Engine
import com.midalio.iptv.data.Playlist
import com.midalio.iptv.data.PlaylistConfig
import com.midalio.iptv.vm.MainViewModel
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.videolan.libvlc.util.VLCVideoLayout

/** The player as a user opens it from the list, with the engine the test's name starts with. */
class PlayerTest : AppTest() {
    @get:Rule(order = Int.MIN_VALUE) val name = TestName()

    override fun savedState() = AppState(
        playlists = listOf(Playlist("p1", "Lista", PlaylistConfig(m3uUrl = "${server.base()}/lista.m3u", userAgent = UA))),
        activeId = "p1",
        engine = Engine.entries.first { name.methodName.startsWith(it.name.lowercase()) },
    )

    private fun desc(d: String) = compose.onNodeWithContentDescription(d)

    private fun has(d: String) = compose.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty()

    private fun waitDesc(d: String) = compose.waitUntil(60_000) { has(d) }

    private fun requests() = server.requests()

    private fun count(path: String) = requests().count { it.startsWith("GET $path ") }

    /** Waits until [path] has been requested [n] times, with the playlist's User-Agent unless [ua] is null. */
    private fun requested(path: String, n: Int = 1, ua: String? = UA) = compose.waitUntil(60_000) {
        compose.waitForIdle()
        requests().count { it.startsWith("GET $path UA=${ua ?: ""}") } >= n
    }

    private fun open(channel: String, beforeTap: () -> Unit = {}) {
        waitFor("Wiadomości 24")
        compose.onNode(hasScrollToNodeAction() and SemanticsMatcher("vertical") {
            SemanticsProperties.VerticalScrollAxisRange in it.config
        }).performScrollToNode(hasText(channel))
        beforeTap()
        click(channel)
    }

    private fun hosts(type: Class<out View>) = view(type) != null

    private fun vm() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /** The dead channel (404) fails in the engine, then the screen shows the timeout text. */
    private fun deadChannelEndsInError(ua: String? = UA) {
        desc("Wróć").performClick()
        open("Martwy Kanał")
        requested("/missing/dead.m3u8", ua = ua)
        compose.mainClock.advanceTimeBy(15_000)
        waitFor(NO_STREAM)
    }

    @Test
    fun exoPlaysAndTheOverlayShowsGuideZapsPausesAndGoesBack() {
        open("Wiadomości 24")
        requested("/stream/index.m3u8?ch=1")
        assertTrue(hosts(PlayerView::class.java))
        assertEquals("wiadomosci24.pl", vm().state.value.lastChannelId)
        desc("Ulubiony").performClick()
        assertTrue(vm().isFavorite("wiadomosci24.pl"))
        // Now and next from the guide: the programme on air ends when the next one starts.
        waitFor("▶ Serwis Informacyjny")
        val times = compose.onAllNodes(hasText(" – ", substring = true)).fetchSemanticsNodes()
            .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        val now = times.firstNotNullOf { Regex("(\\d\\d:\\d\\d) – (\\d\\d:\\d\\d)").matchEntire(it) }
        assertTrue(times.contains("Następnie ${now.groupValues[2]}: Pogoda i Komunikacja"))
        // No audio decoder under Robolectric (the AAC track is unsupported), yet ExoPlayer reaches
        // playing on the stream's ID3 metadata track; the button follows pause/play.
        waitDesc("Pauza")
        desc("Pauza").performClick()
        waitDesc("Odtwórz")
        desc("Odtwórz").performClick()
        waitDesc("Pauza")
        // The first channel has no previous one.
        desc("Poprzedni").performClick()
        text("Wiadomości 24").assertExists()
        desc("Następny").performClick()
        requested("/stream/index.m3u8?ch=2")
        waitFor("▶ Mecz Dnia")
        text("Arena Sport").assertExists()
        assertEquals("arena.pl", vm().state.value.lastChannelId)
        desc("Poprzedni").performClick()
        requested("/stream/index.m3u8?ch=1", 2)
        text("Wiadomości 24").assertExists()
        assertEquals(2, count("/stream/index.m3u8?ch=1"))
        deadChannelEndsInError()
        // A tap brings the hidden overlay back; the last channel has no next one.
        compose.onRoot().performClick()
        desc("Następny").performClick()
        compose.waitForIdle()
        text("Martwy Kanał").assertExists()
        desc("Wróć").performClick()
        waitFor("Arena Sport")
        assertTrue(!has("Następny"))
    }

    @Test
    fun vlcOpensTheStreamWithTheUserAgentPlaysAndFailsOnADeadUrl() {
        open("Wiadomości 24")
        requested("/stream/index.m3u8?ch=1")
        assertTrue(hosts(VLCVideoLayout::class.java))
        waitDesc("Pauza")
        deadChannelEndsInError()
    }

    @Test
    fun systemPlayerPreparesWhatTheServerAnswersAndFailsOnADeadUrl() {
        // The host stands in for the device's player: it fetches the data source from the server
        // and prepares it when the server answers; otherwise setDataSource fails as on a device.
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            val url = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String
            val code = (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }
            if (code != 200) throw IOException("HTTP $code")
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        }
        open("Wiadomości 24")
        requested("/stream/index.m3u8?ch=1", ua = null)
        assertTrue(hosts(android.view.TextureView::class.java))
        waitDesc("Pauza")
        deadChannelEndsInError(ua = null)
    }

    @Test
    fun exoTimeoutTextAfter15sAndTheOverlayHidesAfter5sUntilATap() {
        open("Martwy Kanał") { compose.mainClock.autoAdvance = false }
        // Frame by frame until the player is on screen: its timers start there.
        compose.waitUntil(60_000) { compose.mainClock.advanceTimeByFrame(); has("Wróć") }
        compose.mainClock.advanceTimeBy(4_800)
        desc("Wróć").assertExists()
        compose.mainClock.advanceTimeBy(1_500)
        desc("Wróć").assertDoesNotExist()
        compose.onRoot().performClick()
        compose.mainClock.advanceTimeBy(500)
        desc("Wróć").assertExists()
        compose.mainClock.advanceTimeBy(7_700)
        text(NO_STREAM).assertDoesNotExist()
        compose.mainClock.advanceTimeBy(1_000)
        text(NO_STREAM).assertExists()
    }

    @Test
    fun exoUntilSettingsSwitchToVlcForTheNextChannel() {
        open("Wiadomości 24")
        assertTrue(hosts(PlayerView::class.java))
        desc("Wróć").performClick()
        compose.onNodeWithContentDescription("Ustawienia").performClick()
        text("⚙ Odtwarzanie i EPG  •  silnik: ExoPlayer").performClick()
        click("VLC")
        desc("Back").performClick()
        waitFor("⚙ Odtwarzanie i EPG  •  silnik: VLC")
        desc("Back").performClick()
        open("Arena Sport")
        requested("/stream/index.m3u8?ch=2")
        assertTrue(hosts(VLCVideoLayout::class.java))
        assertTrue(!hosts(PlayerView::class.java))
    }

    companion object {
        const val UA = "MidaLioTest/1.0"
        const val NO_STREAM = "Kanał nie odpowiada.\nStrumień niedostępny lub nieobsługiwany format."
    }
}
