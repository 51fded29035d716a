/*
 * Picks what the app shows from two remembered values. A channel being played wins over the
 * current screen; with nothing playing, the home list or settings is shown. Each screen gets the
 * shared MainViewModel and callbacks that change those two values. The whole tree sits on a
 * background painted from the skin in the view model's state, so changing the skin repaints every
 * screen.
 */
package com.midalio.iptv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.midalio.iptv.data.Channel
import com.midalio.iptv.ui.ChannelListScreen
import com.midalio.iptv.ui.PlayerScreen
import com.midalio.iptv.ui.SettingsScreen
import com.midalio.iptv.ui.skinBrush
import com.midalio.iptv.ui.theme.MidaLioTheme
import com.midalio.iptv.vm.MainViewModel

/** Korzeń aplikacji: lista kanałów, ustawienia i odtwarzacz na tle wybranej skórki. */
@Composable
fun AppRoot() {
    MidaLioTheme {
        val vm: MainViewModel = viewModel()
        val state by vm.state.collectAsState()
        // Plain remember, so after the activity is recreated the app starts again on Home with
        // nothing playing.
        var screen by remember { mutableStateOf<Screen>(Screen.Home) }
        var playing by remember { mutableStateOf<Channel?>(null) }
        Box(Modifier.fillMaxSize().background(skinBrush(state.skin))) {
            // Copied to a local because a delegated var cannot be smart-cast to non-null.
            val channel = playing
            if (channel != null) {
                BackHandler { playing = null }
                PlayerScreen(vm, channel) { playing = null }
            } else when (screen) {
                Screen.Home -> ChannelListScreen(
                    vm,
                    onOpenChannel = { playing = it },
                    onOpenSettings = { screen = Screen.Settings },
                )
                Screen.Settings -> SettingsScreen(vm) { screen = Screen.Home }
            }
        }
    }
}
