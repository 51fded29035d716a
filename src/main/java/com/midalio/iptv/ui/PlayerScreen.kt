/*
 * Full-screen Compose player that plays one channel from a zapping list and shows an overlay that
 * hides itself after a delay. PlayerScreen holds the current index and the playback, pause, error
 * and overlay state. It passes the current URL to PlaybackHost, whose onState callback writes the
 * engine's reports back into that state. One LaunchedEffect, keyed by channel id, resets the state
 * and runs the 15 s timeout. Another, keyed by showTrigger and channel id, shows the overlay and
 * hides it after OVERLAY_MS. prev and next move the index within bounds and bump showTrigger, so
 * every press shows the overlay again.
 */
package com.midalio.iptv.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.midalio.iptv.data.Channel
import com.midalio.iptv.ui.theme.FazaYellow
import com.midalio.iptv.vm.MainViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Overlay hide delay in milliseconds, used by the overlay effect.
 */
private const val OVERLAY_MS = 5000L
/**
 * One shared formatter created when the file loads, giving 24-hour times in the device's default
 * locale and time zone.
 */
private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

@Composable
fun PlayerScreen(vm: MainViewModel, startChannel: Channel, onBack: () -> Unit) {
    // Playlist for zapping = currently visible channels (or the chosen channel only)
    val list = remember { vm.visibleChannels().ifEmpty { listOf(startChannel) } }
    // indexOfFirst returns -1 when the start channel is not in the list, so coerceAtLeast(0)
    // starts the first list entry instead.
    val index = remember { mutableIntStateOf(list.indexOfFirst { it.id == startChannel.id }.coerceAtLeast(0)) }
    // Reading intValue here makes the screen recompose when prev or next changes the index, and
    // the new current.id restarts both keyed effects.
    val current = list[index.intValue]

    // Starts true and is then driven only by onState, so the timeout check depends on what the
    // engine has reported by the 15 s mark.
    val playing = remember { mutableStateOf(true) }
    // Starts true so the spinner appears before the engine's first report.
    val buffering = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Pause/play goes to the engine through PlaybackHost's paused flag.
    val paused = remember { mutableStateOf(false) }

    val overlayVisible = remember { mutableStateOf(true) }
    // The counter's value has no meaning; each increment restarts the overlay effect, which
    // restarts the 5 s hide timer even while the overlay is already visible.
    val showTrigger = remember { mutableIntStateOf(0) }
    // Start/switch channel (resets state on each channel change)
    LaunchedEffect(current.id) {
        // Clearing error here is the only place a message is removed, so a message stays up until
        // the channel changes.
        error.value = null
        buffering.value = true
        // A pause made on the previous channel does not carry over, so every new channel starts
        // playing.
        paused.value = false
        vm.setLastChannel(current.id)
        // Timeout — if not playing after 15 s, show error
        delay(15_000L)
        // The check requires error to still be null, so a message already set by the engine
        // stays as it is, and a user's pause is no failure. Switching channels cancels this
        // effect, so an earlier channel's timer never fires against a later one.
        if (!playing.value && !paused.value && error.value == null) {
            // Set at most once per channel, because the effect ends after this check.
            error.value = "Kanał nie odpowiada.\nStrumień niedostępny lub nieobsługiwany format."
        }
    }

    // Show overlay on channel change / tap, auto-hide after 5 s
    LaunchedEffect(showTrigger.intValue, current.id) {
        overlayVisible.value = true
        // A new tap or channel change cancels this delay and starts a fresh one, so the overlay
        // hides 5 s after the last trigger.
        delay(OVERLAY_MS)
        overlayVisible.value = false
    }

    // With indication = null, taps on the video toggle the overlay without a ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = interaction, indication = null) {
                // Toggle overlay
                if (overlayVisible.value) {
                    // Hiding does not touch showTrigger, so any pending timer still runs and later
                    // sets false again, which changes nothing.
                    overlayVisible.value = false
                } else {
                    // Incrementing restarts the overlay effect, which sets overlayVisible back to
                    // true.
                    showTrigger.intValue++
                }
            }
    ) {
        // Video surface of the engine chosen in settings; the overlay below provides the controls.
        PlaybackHost(
            url = current.url,
            engine = vm.engine(),
            paused = paused.value,
            userAgent = vm.active()?.config?.userAgent.orEmpty(),
            vlcDecode = vm.vlcDecoding(),
            onState = { ps ->
                playing.value = ps.playing
                buffering.value = ps.buffering
                ps.error?.let { error.value = it }
            },
        )

        // Buffering indicator
        if (buffering.value && error.value == null) {
            // onState writes error only when the engine reports one, so once any error is set the
            // spinner stays hidden until the next channel change.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FazaYellow)
            }
        }

        // Error overlay
        error.value?.let { msg ->
            Box(
                Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                // The timeout message contains a line break, and centred alignment keeps both
                // lines centred.
                Text(
                    msg,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Top + bottom control overlay (auto-hides after 5 seconds)
        AnimatedVisibility(
            visible = overlayVisible.value,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.fillMaxSize()
        ) {
            // The content lives inside AnimatedVisibility, so it leaves composition after fading
            // out and its remembered EPG lookup runs again when shown. The playing flag combines
            // engine state with the user's pause, so the button offers Play while paused even if
            // the engine still reports playing.
            OverlayContent(
                vm = vm,
                channel = current,
                playing = playing.value && !paused.value,
                onBack = onBack,
                onPrev = PrevAction(index, showTrigger),
                onNext = NextAction(list, index, showTrigger),
                onPlayPause = { paused.value = !paused.value }
            )
        }
    }
}

internal fun prev(index: MutableIntState, showTrigger: MutableIntState) {
    // No wrap-around: at index 0 the index stays put, but the overlay is still shown again.
    if (index.intValue > 0) index.intValue--
    showTrigger.intValue++
}

internal fun next(list: List<Channel>, index: MutableIntState, showTrigger: MutableIntState) {
    // Clamped at the last entry; with 3 channels and index 2, nothing changes except the overlay
    // trigger.
    if (index.intValue < list.size - 1) index.intValue++
    showTrigger.intValue++
}

/**
 * Draws gradient top and bottom bars over the video with back, favourite, EPG now/next and
 * transport controls; all actions are delegated to the callbacks or the view model.
 */
@Composable
private fun OverlayContent(
    vm: MainViewModel,
    channel: Channel,
    playing: Boolean,
    onBack: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onPlayPause: () -> Unit
) {
    // Not remembered, so it is read again on every recomposition of the overlay.
    val fav = vm.isFavorite(channel.id)
    // Recomputed only when the channel or the EPG-loaded flag changes, not as time passes while
    // the overlay stays composed.
    val nn = remember(channel.id, vm.epgLoaded) { vm.nowNext(channel) }

    // The gradients fade from translucent black to transparent so white text stays readable over
    // bright video.
    Box(Modifier.fillMaxSize()) {
        // ── Top bar ──────────────────────────────────────────────
        Row(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent)))
                .statusBarsPadding()
                .padding(8.dp)
                .align(Alignment.TopStart),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Wróć", tint = Color.White)
            }
            Text(
                channel.name,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(start = 4.dp),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The star icon and its tint both follow fav, which is read again after the toggle
            // recomposes the overlay.
            IconButton(onClick = { vm.toggleFavorite(channel.id) }) {
                Icon(
                    if (fav) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    "Ulubiony",
                    tint = if (fav) FazaYellow else Color.White
                )
            }
        }

        // ── Bottom bar ────────────────────────────────────────────
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xDD000000))))
                .align(Alignment.BottomStart)
                .navigationBarsPadding()
                .padding(16.dp)
        ) {
            // Now / Next EPG
            val now = nn.now
            val next = nn.next
            // The current programme shows its time range and title; without one, a no-data note
            // appears only once EPG has loaded, so nothing shows while it is still loading.
            if (now != null) {
                Text(
                    "${fmtTime(now.start)} – ${fmtTime(now.stop)}",
                    color = FazaYellow,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    "▶ ${now.title}",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            } else if (vm.epgLoaded) {
                Text("Brak danych o audycji", color = Color(0xFFBBBBBB), style = MaterialTheme.typography.labelSmall)
            }
            // Shown independently of now, so the next programme can appear even when the current
            // one is unknown.
            if (next != null) {
                Text(
                    "Następnie ${fmtTime(next.start)}: ${next.title}",
                    color = Color(0xFFBBBBBB),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }

            Spacer(Modifier.height(12.dp))

            // Transport controls
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CtrlButton(Icons.Filled.SkipPrevious, "Poprzedni", onPrev)
                // The icon and its content description switch together from the combined playing
                // flag.
                CtrlButton(
                    if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (playing) "Pauza" else "Odtwórz",
                    onPlayPause
                )
                CtrlButton(Icons.Filled.SkipNext, "Następny", onNext)
            }
        }
    }
}

@Composable
private fun CtrlButton(icon: ImageVector, desc: String, onClick: () -> Unit) {
    // The translucent white container keeps the buttons visible over both dark and light video.
    FilledIconButton(
        onClick = onClick,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = Color(0x55FFFFFF),
            contentColor = Color.White
        )
    ) { Icon(icon, desc) }
}

/**
 * Takes epoch seconds and multiplies by 1000 for Date's milliseconds; 0 or a negative value gives
 * "--:--". For example, 3600 is 01:00 UTC, printed as "01:00" on a device set to UTC.
 */
private fun fmtTime(sec: Long): String =
    if (sec <= 0L) "--:--" else timeFmt.format(Date(sec * 1000L))
