package com.midalio.iptv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.midalio.iptv.data.Engine
import com.midalio.iptv.data.Playlist
import com.midalio.iptv.ui.theme.fazaBg
import com.midalio.iptv.ui.theme.fazaSoft
import com.midalio.iptv.ui.theme.fazaSurface
import com.midalio.iptv.ui.theme.fazaText
import com.midalio.iptv.ui.theme.fazaTextDim
import com.midalio.iptv.ui.theme.fazaYellow
import com.midalio.iptv.vm.MainViewModel
import kotlinx.coroutines.delay

private sealed class Editor {
    object None : Editor()
    object Add : Editor()
    object Edit : Editor()
}

@Composable
fun SettingsScreen(vm: MainViewModel, onBack: () -> Unit, onOpenPlayback: () -> Unit) {
    var editor by remember { mutableStateOf<Editor>(Editor.None) }
    // This is only read in the Edit state and is not cleared when the editor closes.
    var editing by remember { mutableStateOf<Playlist?>(null) }

    // Back closes an open editor first and only leaves the screen when no editor is shown.
    BackHandler { if (editor == Editor.None) onBack() else editor = Editor.None }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(fazaSoft, fazaBg), radius = 1500f))
    ) {
        // Menedżer jest zawsze wyświetlany — edytor listy to nakładka nad nim.
        PlaylistManager(vm, onEdit = { editing = it; editor = Editor.Edit }, onOpenPlayback = onOpenPlayback)

        // The editor is composed after the manager, so it draws on top of it.
        when (editor) {
            Editor.Add -> PlaylistEditor("Dodaj listę", null,
                onBack = { editor = Editor.None },
                onImport = { pl, refresh -> vm.addPlaylist(pl, refresh); editor = Editor.None })
            // If editing is null, no editor is drawn, but the state stays Edit until Back resets
            // it.
            Editor.Edit -> editing?.let { pl ->
                PlaylistEditor("Edytuj listę", pl,
                    onBack = { editor = Editor.None },
                    onImport = { newPl, refresh -> vm.updatePlaylist(pl.id, newPl, refresh); editor = Editor.None },
                    onDelete = { vm.deletePlaylist(pl.id); editor = Editor.None })
            }
            Editor.None -> Unit
        }
    }
}

@Composable
private fun ArrowChip(label: String, selected: Boolean, onClick: () -> Unit) {
    StyledButton(label, "", selected, onClick)
}

@Composable
private fun PlaylistManager(vm: MainViewModel, onEdit: (Playlist) -> Unit, onOpenPlayback: () -> Unit) {
    val state by vm.state.collectAsState()
    val active = vm.active()
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 12.dp)) {
            BrandLogo(size = 20, height = 30.dp)
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = onOpenPlayback,
                modifier = Modifier.focusBorder(RoundedCornerShape(20.dp)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = fazaText),
            ) { Text("⚙ Odtwarzanie i EPG  •  silnik: ${if (state.engine == Engine.VLC) "VLC" else "ExoPlayer"}") }

            Spacer(Modifier.height(12.dp))
            Text("Listy kanałów", color = fazaYellow, fontWeight = FontWeight.Bold)
        }

        if (state.playlists.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(fazaSurface)
                        .padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    BrandLogo(size = 24, height = 38.dp)
                    Spacer(Modifier.height(12.dp))
                    Text("Brak list. Dodaj pierwszą listę przyciskiem +.", color = fazaTextDim)
                }
            }
        } else {
            val firstFocus = remember { FocusRequester() }
            // Prosimy o fokus dla pierwszej listy, ponawiając do 12 razy co 40 ms, aż się uda.
            LaunchedEffect(Unit) {
                // A focus request can throw while the first item is not yet laid out, so this
                // tries up to 12 times with a 40 ms wait after each failure. That is at most 480
                // ms, after which it gives up silently. It runs once each time the list branch
                // enters composition.
                repeat(12) {
                    try { firstFocus.requestFocus(); return@LaunchedEffect }
                    catch (_: Exception) { delay(40) }
                }
            }
            LazyColumn(Modifier.fillMaxSize().navigationBarsPadding().padding(12.dp)) {
                // Keys must be unique per playlist, since LazyColumn rejects duplicate keys.
                // Keying by id keeps each item's state with its playlist when the list reorders.
                itemsIndexed(state.playlists, key = { _, pl -> pl.id }) { idx, pl ->
                    PlaylistItem(pl, isActive = pl.id == active?.id,
                        focus = if (idx == 0) firstFocus else null, vm = vm, onEdit = onEdit)
                }
            }
        }
    }
}
