/*
 * Checks how Storage decodes JSON, and its save and load round trip in the app's files folder,
 * including what it does with a state file that does not parse.
 */
package com.midalio.iptv.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun decode() {
        // Unknown keys such as new and x are ignored; text that is not JSON, or a playlist with no
        // id, decodes to null.
        val s = Storage(ctx).decode("""{"activeId":"a","new":1,"playlists":[{"id":"a","name":"A","x":{}}]}""")!!
        assertEquals(AppState(playlists = listOf(Playlist("a", "A")), activeId = "a"), s)
        assertNull(Storage(ctx).decode("not json"))
        assertNull(Storage(ctx).decode("""{"playlists":[{"name":"no id"}]}"""))
    }

    @Test fun saveLoad() {
        // A truncated state file is written first, and load then falls back to an empty AppState.
        File(ctx.filesDir, "midalio_iptv_state.json").writeText("{\"playlists\":[")
        assertEquals(AppState(), Storage(ctx).load())
        val st = AppState(
            playlists = listOf(Playlist("a", "A", PlaylistConfig(m3uUrl = "http://s/l.m3u"), listOf("2", "1"), setOf("3"), setOf("G"))),
            activeId = "a",
        )
        Storage(ctx).save(st)
        assertEquals(st, Storage(ctx).load())
        // The file that did not decode is kept, not overwritten by the save.
        assertEquals("{\"playlists\":[", File(ctx.filesDir, "midalio_iptv_state.json.bad").readText())
    }
}
