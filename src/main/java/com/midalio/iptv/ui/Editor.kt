/*
 * Sealed editor states; only Edit carries a value, the Playlist it targets.
 */
package com.midalio.iptv.ui

import com.midalio.iptv.data.Playlist

sealed class Editor {
    data object None : Editor()
    data object New : Editor()
    data class Edit(val playlist: Playlist) : Editor()
    data object Playback : Editor()
}
