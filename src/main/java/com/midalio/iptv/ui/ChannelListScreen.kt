/*
 * Shows a playlist's channels as a Compose screen built from the flows and helpers of
 * MainViewModel. ChannelListScreen collects the loading, error, channel, filter, group and
 * stored-state flows and derives the visible list and the group names from them. It then draws a
 * top bar with a playlist menu, the filter and group pills, and one body state. Each ChannelRow
 * reads its own favourite, hidden, logo and now/next values from the view model. Taps go back to
 * the view model's setters and toggles, and navigation is left to the two callbacks.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.midalio.iptv.data.Channel
import com.midalio.iptv.data.ListFilter
import com.midalio.iptv.ui.theme.FazaDark
import com.midalio.iptv.ui.theme.FazaSurface
import com.midalio.iptv.ui.theme.FazaSurface2
import com.midalio.iptv.ui.theme.FazaText
import com.midalio.iptv.ui.theme.FazaTextDim
import com.midalio.iptv.ui.theme.FazaYellow
import com.midalio.iptv.ui.theme.FazaYellowDim
import com.midalio.iptv.vm.MainViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelListScreen(vm: MainViewModel, onOpenChannel: (Channel) -> Unit, onOpenSettings: () -> Unit) {
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val channels by vm.channels.collectAsState()
    val filter by vm.filter.collectAsState()
    val group by vm.group.collectAsState()
    val st by vm.state.collectAsState()
    // Recomputed only when one of these four collected values changes. Anything else
    // visibleChannels() depends on is picked up only when one of them changes too.
    val visible = remember(channels, filter, group, st) { vm.visibleChannels() }
    // Keyed on channels alone, so switching filter or group never rebuilds the group names.
    val groups = remember(channels) { vm.groups() }
    // Held with remember, not rememberSaveable, so an open menu closes after a configuration
    // change.
    var menuOpen by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Box {
                        // Falls back to "FazaIPTV" when no playlist is active. vm.active() is not
                        // keyed, so it is re-read on every recomposition of the title.
                        Text(
                            (vm.active()?.name ?: "FazaIPTV") + " ▾",
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable { menuOpen = true }
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                            fontWeight = FontWeight.SemiBold
                        )
                        // Lists every playlist in the stored state. Picking one closes the menu
                        // before switching, and with no playlists the menu opens empty.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            st.playlists.forEach { p ->
                                DropdownMenuItem(text = { Text(p.name) }, onClick = {
                                    menuOpen = false
                                    vm.setActivePlaylist(p.id)
                                })
                            }
                        }
                    }
                },
                actions = {
                    IconButton(onClick = { vm.reload() }) {
                        // Reload is fire-and-forget here. The screen shows a new result only
                        // through the flows collected above.
                        Icon(Icons.Default.Refresh, contentDescription = "Odśwież")
                    }
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Default.Settings, contentDescription = "Ustawienia")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = FazaSurface)
            )
        },
        // Transparent, so the skin chosen in settings stays the background.
        containerColor = Color.Transparent
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // Filter pills row
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pill compares against the current filter, so at most one of the three is
                // highlighted at a time.
                FilterPill("Wszystkie", filter == ListFilter.ALL) { vm.setFilter(ListFilter.ALL) }
                FilterPill("Ulubione", filter == ListFilter.FAVORITES) { vm.setFilter(ListFilter.FAVORITES) }
                FilterPill("Ukryte", filter == ListFilter.HIDDEN) { vm.setFilter(ListFilter.HIDDEN) }
            }
            // Group pills
            if (groups.isNotEmpty() && filter != ListFilter.FAVORITES) {
                // Hidden under the favourites filter and when there are no groups. Hiding it does
                // not clear the selected group, which still counts as a key for the visible list.
                LazyRow(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    item {
                        // The leading pill clears the group and is highlighted while group is
                        // null.
                        GroupPill("Wszystkie grupy", group == null) { vm.setGroup(null) }
                    }
                    // Selection compares by string, so two equal group names would both light up.
                    items(groups.size) { i ->
                        GroupPill(groups[i], group == groups[i]) { vm.setGroup(groups[i]) }
                    }
                }
            }

            when {
                // The branch order sets precedence: loading beats error, and error beats an empty
                // list. For example, loading = true with an error set still shows only the
                // spinner.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = FazaYellow)
                }
                error != null -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // error is a delegated property, so Kotlin cannot smart-cast it after the
                        // null check.
                        Text(error!!, color = FazaTextDim)
                        Spacer(Modifier.height(12.dp))
                        // Errors offer only a route to settings, not a retry.
                        Button(onClick = onOpenSettings, colors = ButtonDefaults.buttonColors(containerColor = FazaYellow, contentColor = FazaDark)) {
                            Text("Ustawienia")
                        }
                    }
                }
                // Covers both an empty playlist and one whose channels are all filtered out.
                visible.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Brak kanałów w tym widoku.", color = FazaTextDim)
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by channel id, so each row's remembered now/next follows its
                    // channel across reordering. Compose rejects duplicate keys, so ids must be
                    // unique within the visible list.
                    items(visible.size, key = { visible[it].id }) { idx ->
                        val ch = visible[idx]
                        // ch is captured per item, so each row opens its own channel.
                        ChannelRow(vm, ch) { onOpenChannel(ch) }
                    }
                }
            }
        }
    }
}

/**
 * Draws one channel line: a logo or initial, the name, the current programme or group, and
 * favourite and hide toggles.
 */
@Composable
private fun ChannelRow(vm: MainViewModel, channel: Channel, onClick: () -> Unit) {
    // Read here so the row recomposes when the stored state (favourites, hidden, logo base) or
    // the guide changes.
    vm.state.collectAsState().value
    // Used only as a remember key, so a guide reload recomputes now/next for every composed row.
    val epgReady by vm.epgReady.collectAsState()
    // These three are read fresh on every recomposition rather than remembered.
    val fav = vm.isFavorite(channel.id)
    val hidden = vm.isHidden(channel)
    val logo = vm.channelLogo(channel)
    // Now/next is cached per channel until the guide is (re)loaded. While the row stays composed,
    // the "now" entry does not advance on its own as time passes.
    val nn = remember(channel.id, epgReady) { vm.nowNext(channel) }

    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Logo box
        Box(
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(FazaSurface2),
            contentAlignment = Alignment.Center
        ) {
            // Without a logo URL the box shows the name's first letter, for example "polsat" gives
            // "P". An empty name leaves the box blank.
            if (logo != null) {
                AsyncImage(model = logo, contentDescription = null, modifier = Modifier.size(44.dp))
            } else {
                Text(channel.name.take(1).uppercase(), color = FazaYellow, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the text take all width left between the logo and the two buttons, and
        // long names ellipsize.
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = FazaText, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val now = nn.now
            // The current programme wins over the group. With neither, only the name line is
            // shown.
            if (now != null) {
                Text("▶ ${now.title}", color = FazaYellow, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else if (channel.group.isNotEmpty()) {
                Text(channel.group, color = FazaTextDim, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The same toggle adds or removes the channel. The filled yellow star marks a favourite.
        IconButton(onClick = { vm.toggleFavorite(channel.id) }) {
            Icon(
                if (fav) Icons.Default.Star else Icons.Outlined.StarBorder,
                contentDescription = "Ulubiony",
                tint = if (fav) FazaYellow else FazaTextDim
            )
        }
        // The icon shows the action on offer: an open eye to unhide a hidden channel, a crossed
        // eye to hide a visible one.
        IconButton(onClick = { vm.toggleHiddenChannel(channel.id) }) {
            Icon(
                if (hidden) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                contentDescription = "Ukryj",
                tint = FazaTextDim
            )
        }
    }
}

/**
 * Stateless pill: the caller decides selection and handles the click. Selected pills turn yellow
 * with dark text.
 */
@Composable
private fun FilterPill(text: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = if (selected) FazaYellow else FazaSurface2,
        contentColor = if (selected) FazaDark else FazaText
    ) {
        Text(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontWeight = FontWeight.Medium)
    }
}

/**
 * Same pattern as FilterPill but with a rounded rectangle and dimmer colours. Text is kept to one
 * line so the scrolling row stays one height.
 */
@Composable
private fun GroupPill(text: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        color = if (selected) FazaYellowDim else FazaSurface,
        contentColor = if (selected) FazaDark else FazaTextDim
    ) {
        Text(text, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), maxLines = 1)
    }
}
