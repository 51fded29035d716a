package com.midalio.iptv.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.Lifecycle
import androidx.media3.ui.PlayerView
import com.midalio.iptv.AppTest
import com.midalio.iptv.data.Engine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer

/** PlaybackHost as the player screen holds it, while its user agent and pause change. */
class PlaybackHostTest : AppTest() {
    private val url = mutableStateOf<String?>(null)
    private val paused = mutableStateOf(false)
    private val ua = mutableStateOf("A")
    private val states = mutableListOf<PlaybackState>()

    private fun host(engine: Engine) {
        url.value = "${server.base()}/stream/index.m3u8?ch=1"
        compose.runOnUiThread {
            compose.activity.setContent { PlaybackHost(url.value, engine, paused.value, ua.value, onState = { states += it }) }
        }
    }

    /** A change the composition sees at once, as a tap's would be. */
    private fun change(block: () -> Unit) = Snapshot.withMutableSnapshot(block)

    private fun requested(ua: String) = until { server.requests().any { it.startsWith("GET /stream/index.m3u8?ch=1 UA=$ua") } }

    /** The app goes to the background and comes back, once what was changed is composed. */
    private fun backgroundAndBack() {
        compose.waitForIdle()
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun exoTakesANewUserAgentAndKeepsAUsersPause() {
        host(Engine.EXO)
        requested("A")
        val view = view(PlayerView::class.java)!!
        val first = view.player
        change { ua.value = "B" }
        requested("B")
        compose.runOnIdle { assertNotSame(first, view.player) }
        change { paused.value = true }
        backgroundAndBack()
        compose.runOnIdle { assertFalse(view.player!!.playWhenReady) }
    }

    @Test
    fun vlcTakesANewUserAgentAndKeepsAUsersPause() {
        host(Engine.VLC)
        requested("A")
        change { ua.value = "B" }
        requested("B")
        // Paused once playing: a pause while the stream still opens is not seen by this host.
        until { states.last().playing }
        change { paused.value = true }
        val seen = server.requests().size
        backgroundAndBack()
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(seen, server.requests().size)
    }

    @Test
    fun systemPlayerStartsOncePreparedAndKeepsAUsersPause() {
        var opened = 0
        var mp: android.media.MediaPlayer? = null
        ShadowMediaPlayer.setMediaInfoProvider { opened++; ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // As on a device, a call in the wrong state reports an error.
        ShadowMediaPlayer.setCreateListener { p, shadow -> mp = p; shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        host(Engine.SYSTEM)
        until { mp?.isPlaying == true }
        compose.mainClock.advanceTimeBy(2_000)
        assertEquals(1, opened)
        change { paused.value = true }
        backgroundAndBack()
        compose.runOnIdle { assertFalse(mp!!.isPlaying) }
        change { url.value = "${server.base()}/stream/index.m3u8?ch=2" }
        until { opened == 2 && !states.last().buffering }
        assertFalse(states.last().playing)
        assertFalse(mp!!.isPlaying)
    }
}
