/*
 * Checks MainViewModel against a state saved through Storage before it is built: channel
 * filtering, logo lookup with a local guide server, input guards, and playlist order and deletion.
 */
package com.midalio.iptv.vm

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.midalio.iptv.data.AppState
import com.midalio.iptv.data.Channel
import com.midalio.iptv.data.ListFilter
import com.midalio.iptv.data.Playlist
import com.midalio.iptv.data.PlaylistConfig
import com.midalio.iptv.data.Storage
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Four channels in two groups: a and b in "News", c and d in "Sport". Each tvg-id equals its
     * name.
     */
    private val m3u = "#EXTM3U\n" + listOf("a" to "News", "b" to "News", "c" to "Sport", "d" to "Sport")
        .joinToString("") { (id, g) -> "#EXTINF:-1 tvg-id=\"$id\" group-title=\"$g\",$id\nhttp://s/$id\n" }

    /**
     * The list is inline M3U text, so loading needs no network.
     */
    private fun pl(id: String, text: String = m3u) = Playlist(id, id, PlaylistConfig(m3uContent = text))

    /**
     * Polls for up to 15 s, idling the main looper each round so that posted work runs. The final
     * assert fails the test on timeout.
     */
    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(ok())
    }

    private fun vm(vararg lists: Playlist, logoBase: String = ""): MainViewModel {
        // The state is written before the ViewModel is built, because the ViewModel reads it when
        // created. An empty defaultEpgUrl leaves the guide URL to the list header.
        Storage(ctx).save(AppState(lists.toList(), lists.firstOrNull()?.id ?: "", defaultEpgUrl = "", logoBaseUrl = logoBase))
        // The wait is skipped with no lists, since no channels can ever arrive.
        return MainViewModel(ctx).also { vm -> if (lists.isNotEmpty()) waitFor { vm.channels.value.isNotEmpty() } }
    }

    @Test fun visibleChannels() {
        val vm = vm(pl("p"))
        fun ids() = vm.visibleChannels().map { it.id }
        assertNull(vm.error.value)
        vm.toggleFavorite("d"); vm.toggleFavorite("a")
        vm.toggleHiddenChannel("b"); vm.toggleHiddenGroup("Sport")
        // Under ALL, hidden channel b and hidden group Sport (c, d) are left out, even though d is
        // a favourite.
        assertEquals(listOf("a"), ids())
        vm.setFilter(ListFilter.FAVORITES)
        // Favourites come in the order they were toggled (d, then a), and hiding does not apply to
        // them.
        assertEquals(listOf("d", "a"), ids())
        vm.setFilter(ListFilter.HIDDEN)
        // HIDDEN lists channels hidden on their own and members of hidden groups, in list order.
        assertEquals(listOf("b", "c", "d"), ids())
        vm.setGroup("News")
        assertEquals(listOf("b"), ids())
        vm.setFilter(ListFilter.ALL); vm.toggleHiddenChannel("b")
        // Group "News" is still selected, so unhiding b gives a and b.
        assertEquals(listOf("a", "b"), ids())
        // the UI hides the group row under favourites
        vm.setFilter(ListFilter.FAVORITES)
        // Favourites ignore the selected group: d from Sport still shows while "News" is set.
        assertEquals(listOf("d", "a"), ids())
    }

    @Test fun channelLogo() {
        // Serves stubs/data on a free port. Its guide supplies the EPG logo for "Arena Sport".
        val server = StandInServer(Paths.get("stubs/data")).apply { start(0) }
        try {
            val text = "#EXTM3U url-tvg=\"${server.base()}/guide.xml\"\n#EXTINF:-1,Arena Sport\nhttp://s/1\n"
            val vm = vm(pl("p", text), logoBase = "http://l/")
            waitFor { vm.epgLoaded }
            // A logo on the channel itself is used first.
            assertEquals("http://x/1.png", vm.channelLogo(Channel("1", "Arena Sport", "u", logo = "http://x/1.png")))
            // With no channel logo, the guide's logo for the matching name is used.
            assertEquals("${server.base()}/logos/arena.png", vm.channelLogo(Channel("1", "Arena Sport", "u")))
            // With no match in the guide, the name is lowercased and everything outside a–z and
            // 0–9 is dropped ("ł", spaces, "!"). The result is appended to the logo base with
            // ".png".
            assertEquals("http://l/kanafilmowy2.png", vm.channelLogo(Channel("1", "Kanał Filmowy 2!", "u")))
            // The name leaves nothing after that cleanup, so there is no logo.
            assertNull(vm.channelLogo(Channel("1", "!?", "u")))
            vm.setLogoBase("")
            // With an empty logo base, the name-based fallback is off.
            assertNull(vm.channelLogo(Channel("1", "Kanał Filmowy", "u")))
        } finally {
            server.stop()
        }
    }

    @Test fun guards() {
        val vm = vm()
        // With no playlists, the error asks the user to add one.
        assertEquals("Dodaj listę kanałów w ustawieniach.", vm.error.value)
        val msgs = mutableListOf<String>()
        vm.cloudExport("abc") { ok, m -> if (!ok) msgs += m }
        vm.cloudImport(" ab ") { ok, m -> if (!ok) msgs += m }
        // "abc" and " ab " (the latter trimmed or not) are both under 4 characters. Both exports
        // fail with the same message, before the call returns.
        assertEquals(listOf("Podaj kod (min. 4 znaki)."), msgs.distinct())
        assertEquals(2, msgs.size)
        val before = vm.state.value
        assertFalse(vm.importJson("hello"))
        // JSON that cannot be decoded returns false and leaves the state untouched.
        assertEquals(before, vm.state.value)
        vm.addPlaylist("Pusta", PlaylistConfig())
        // A config with no source sets an error.
        assertEquals("Uzupełnij dane źródła.", vm.error.value)
    }

    @Test fun playlists() {
        val vm = vm(pl("a"), pl("b"), pl("c"))
        fun ids() = vm.playlists().map { it.id }
        // Moving the first item up or the last item down changes nothing.
        vm.movePlaylist("a", -1); vm.movePlaylist("c", 1)
        assertEquals(listOf("a", "b", "c"), ids())
        vm.movePlaylist("a", 1)
        assertEquals(listOf("b", "a", "c"), ids())
        vm.deletePlaylist("a")
        // Deleting the active playlist makes the next one, b, active.
        assertEquals("b", vm.state.value.activeId)
        assertEquals(listOf("b", "c"), ids())
    }
}
