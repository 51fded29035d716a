/*
 * Checks two UI helpers: the MIME type that buildExoMediaItem picks from a stream URL, and how
 * prev/next move the channel index.
 */
package com.midalio.iptv.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.media3.common.MimeTypes
import com.midalio.iptv.data.Channel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// MediaItem parses its URI with android.net.Uri
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    /**
     * The MIME type is null when no rule matches the URL.
     */
    private fun mime(url: String) = buildExoMediaItem(url).localConfiguration?.mimeType

    @Test fun mimeType() {
        // Only the path decides: the ".ts" in the query does not make this a TS stream.
        assertEquals(MimeTypes.APPLICATION_M3U8, mime("http://s/live/1.m3u8?token=x.ts"))
        // A path segment named HLS, dash or ts is enough without an extension, and case does not
        // matter (".MPD").
        assertEquals(MimeTypes.APPLICATION_M3U8, mime("http://s/HLS/1"))
        assertEquals(MimeTypes.APPLICATION_MPD, mime("http://s/1.MPD"))
        assertEquals(MimeTypes.APPLICATION_MPD, mime("http://s/dash/1"))
        assertEquals(MimeTypes.VIDEO_MP2T, mime("http://s/1.ts"))
        assertEquals(MimeTypes.VIDEO_MP2T, mime("http://s/ts/1"))
        // The ".m3u8" sits only in the query and the path ends in .mp4, so no type is set.
        assertEquals(null, mime("http://s/1.mp4?f=.m3u8"))
    }

    /**
     * At index 0, prev does not move. Two next calls on two channels stop at index 1, so the index
     * is clamped rather than wrapped.
     */
    @Test fun zapping() {
        val list = listOf(Channel("1", "A", "u"), Channel("2", "B", "u"))
        val i = mutableIntStateOf(0)
        val shown = mutableIntStateOf(0)
        prev(i, shown)
        assertEquals(0, i.intValue)
        next(list, i, shown); next(list, i, shown)
        assertEquals(1, i.intValue)
        prev(i, shown)
        // After four calls, two of which could not move the index, shown is expected to read 4.
        assertEquals(listOf(0, 4), listOf(i.intValue, shown.intValue))
    }
}
