/*
 * Plays an IPTV stream in one of three engines (Media3 ExoPlayer, libVLC, or
 * android.media.MediaPlayer) into a full-size black view, and reports progress through onState.
 * Each host keeps its own MutableState<PlaybackState>, and setState updates it before calling
 * onState. The VLC and system hosts treat an error as buffering and increment a retrySignal
 * counter. A LaunchedEffect keyed on that counter waits 1.5 s and reopens the stream, and a new
 * URL resets the counter to zero. Lifecycle observers pause on ON_STOP and resume on ON_START.
 * Each host reads the latest paused flag through rememberUpdatedState, so an older observer or
 * retry still respects a user's pause.
 */
package com.midalio.iptv.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.midalio.iptv.data.Engine
import com.midalio.iptv.data.VlcDecode
import kotlinx.coroutines.delay
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import java.util.Locale

/** Czytelna nazwa kodeka z mime (np. "video/avc" → "H264"). */
internal fun prettyMime(m: String?): String {
    // Null or blank input gives an empty label, not a codec name.
    if (m.isNullOrBlank()) return ""
    // Takes the subtype after the first slash and uppercases it, so "video/avc" becomes "AVC" and
    // then "H264". Input with no slash is used whole, so "avc" maps the same way. Unmapped
    // subtypes such as "audio/opus" come back uppercased as "OPUS".
    val t = m.substringAfter('/').uppercase(Locale.ROOT)
    return when (t) {
        "AVC" -> "H264"
        "HEVC" -> "HEVC"
        "MP4V-ES" -> "MPEG4"
        "MPEG2" -> "MPEG2"
        "MPEG-L2" -> "MP2"
        "MP4A-LATM" -> "AAC"
        "EAC3" -> "E-AC3"
        "AC3" -> "AC3"
        else -> t
    }
}

/**
 * Wspólny host odtwarzania IPTV — przełącznik silnika:
 * - [Engine.VLC]: libVLC (VLCVideoLayout).
 * - [Engine.SYSTEM]: android.media.MediaPlayer.
 * - pozostałe (domyślnie): Media3 ExoPlayer, retry, lifecycle.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlaybackHost(
    url: String?,
    engine: Engine,
    paused: Boolean = false,
    userAgent: String = "",
    vlcDecode: VlcDecode = VlcDecode.AUTO,
    selectedAudio: Int? = null,
    onState: (PlaybackState) -> Unit,
) {
    // Any engine other than VLC or SYSTEM goes to ExoPlayer. Each branch is a different
    // composable, so switching engines forgets the old host's remembered player and runs its
    // dispose effects.
    when (engine) {
        Engine.VLC -> VlcHost(url, paused, userAgent, vlcDecode, selectedAudio, onState)
        Engine.SYSTEM -> SystemHost(url, paused, userAgent, selectedAudio, onState)
        else -> ExoHost(url, paused, userAgent, selectedAudio, onState)
    }
}

// ── ExoPlayer ───────────────────────────────────────────────────────────────

@OptIn(UnstableApi::class)
@Composable
private fun ExoHost(
    url: String?,
    paused: Boolean,
    userAgent: String,
    selectedAudio: Int?,
    onState: (PlaybackState) -> Unit,
) {
    val context = LocalContext.current
    // Counts pending retries. Only values above zero schedule a reopen, and zero means a fresh
    // start.
    val retrySignal = remember { mutableIntStateOf(0) }
    // mapowanie index-audio → (Tracks.Group, trackIndex) lokalne dla hosta
    val audioMap = remember { mutableStateListOf<Pair<Tracks.Group, Int>>() }
    // Keyed on userAgent, so a new agent builds a new player, and the effects keyed on exo
    // re-register and reload the URL. Buffers are 15 s minimum and 60 s maximum. Playback starts
    // after 2.5 s buffered, or 5 s after a rebuffer. Decoder fallback lets a renderer try another
    // decoder if the first one fails to initialise.
    val exo = remember(userAgent) {
        val rf = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 60_000, 2_500, 5_000)
            .build()
        val http = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
        // A blank agent leaves the library's default User-Agent in place.
        if (userAgent.isNotBlank()) http.setUserAgent(userAgent)
        ExoPlayer.Builder(context, rf)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .build()
            .apply { playWhenReady = true; repeatMode = Player.REPEAT_MODE_OFF }
    }

    val st = remember { mutableStateOf(PlaybackState()) }
    // The newest paused value, for the observer and the retry that were started before it changed.
    val pausedNow = rememberUpdatedState(paused)

    // The listener and the player are both handed to ExoHostPlayerDisposable, which runs when exo
    // changes or the host leaves composition.
    DisposableEffect(exo) {
        val l = ExoHostListener(st, onState, audioMap, retrySignal)
        exo.addListener(l)
        ExoHostPlayerDisposable(exo, l)
    }

    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, exo) {
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                // Backgrounding pauses without releasing, so ON_START can resume from the same
                // position.
                Lifecycle.Event.ON_STOP -> exo.pause()
                // In STATE_IDLE no media is prepared, so play() alone would not load anything. A
                // user's pause stays.
                Lifecycle.Event.ON_START -> if (exo.playbackState != Player.STATE_IDLE && !pausedNow.value) exo.play()
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        ExoHostLifecycleDisposable(owner, obs)
    }

    // A new player (new user agent) is given the URL again.
    LaunchedEffect(url, exo) {
        if (url != null) {
            // A new stream starts with no retries counted. Setting the counter to 0 restarts the
            // retry effect, which does nothing at zero.
            retrySignal.intValue = 0
            setState(onState, st, PlaybackState())
            // jawny MimeType wg ścieżki URL (HLS / DASH / MPEG-TS)
            exo.setMediaItem(buildExoMediaItem(url))
            exo.prepare()
            // Applies the pause state at load time, so a paused host loads the media without
            // starting it.
            exo.playWhenReady = !paused
        }
    }

    // Keyed on the counter value, so every increment cancels a pending delay. A burst of errors
    // therefore produces one re-prepare, 1.5 s after the last one. prepare() reuses the media item
    // already set, and any exception is ignored.
    LaunchedEffect(retrySignal.intValue) {
        if (retrySignal.intValue > 0) {
            delay(1500)
            try { exo.prepare(); exo.playWhenReady = !pausedNow.value } catch (_: Exception) {}
        }
    }

    LaunchedEffect(paused) { exo.playWhenReady = !paused }

    // Null clears audio overrides and returns to automatic selection. An index outside audioMap
    // leaves the parameters as they were, though they are still rebuilt and set again.
    LaunchedEffect(selectedAudio) {
        try {
            val params = exo.trackSelectionParameters.buildUpon()
            if (selectedAudio == null) {
                params.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            } else if (audioMap.indices.contains(selectedAudio)) {
                val (group, trackIdx) = audioMap[selectedAudio]
                params.setOverrideForType(
                    TrackSelectionOverride(group.mediaTrackGroup, trackIdx)
                )
            }
            exo.trackSelectionParameters = params.build()
        } catch (_: Exception) {}
    }

    // The built-in controller is off and the view is not focusable, so key input stays with the
    // Compose UI. update reattaches the current player after a rebuild.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                player = exo; useController = false; isFocusable = false
            }
        },
        update = { it.player = exo },
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .background(Color.Black),
    )
}

// ── libVLC ──────────────────────────────────────────────────────────────────

@Composable
private fun VlcHost(
    url: String?,
    paused: Boolean,
    userAgent: String,
    vlcDecode: VlcDecode,
    selectedAudio: Int?,
    onState: (PlaybackState) -> Unit,
) {
    val context = LocalContext.current
    val retrySignal = remember { mutableIntStateOf(0) }
    // The arguments use a 5000 ms network and live cache, reconnecting and continuous HTTP, and an
    // adaptive buffer capped at 30000. They also keep late frames rather than dropping them. Keyed
    // on userAgent, so the instance is replaced when the agent changes.
    val libVlc = remember(userAgent) {
        val args = arrayListOf(
            "--network-caching=5000",
            "--live-caching=5000",
            "--http-reconnect",
            "--http-continuous",
            "--no-drop-late-frames",
            "--no-skip-frames",
            "--audio-time-stretch",
            "--clock-jitter=0",
            "--adaptive-maxbuffer=30000",
        )
        if (userAgent.isNotBlank()) args.add("--http-user-agent=$userAgent")
        LibVLC(context, args)
    }
    // Keyed on libVlc, so a new LibVLC also gives a new MediaPlayer. The effects keyed on player
    // then rebind.
    val player = remember(libVlc) { MediaPlayer(libVlc) }
    val layout = remember { VLCVideoLayout(context) }
    // A one-element array is a plain holder rather than state, so writing it does not recompose.
    // The retry effect reads it to reopen the last URL.
    val lastUrl = remember { arrayOfNulls<String>(1) }

    val st = remember { mutableStateOf(PlaybackState()) }
    // The newest paused value, for the observer and the retry that were started before it changed.
    val pausedNow = rememberUpdatedState(paused)

    DisposableEffect(player) {
        val listener = MediaPlayer.EventListener { e ->
            when (e.type) {
                // libVLC reports a fill percentage, and anything below 100 counts as buffering.
                MediaPlayer.Event.Buffering -> setState(onState, st, st.value.copy(
                    buffering = e.buffering < 100f,
                ))
                MediaPlayer.Event.Playing -> {
                    setState(onState, st, st.value.copy(playing = true, buffering = false, error = null))
                    // po Playing odczytaj listę ścieżek audio
                    vlcReadAudioTracks(player, st, onState)
                }
                MediaPlayer.Event.EndReached -> setState(onState, st, st.value.copy(playing = false))
                // Errors are reported as buffering with no error text, and the counter increment
                // schedules a reopen.
                MediaPlayer.Event.EncounteredError -> {
                    setState(onState, st, st.value.copy(buffering = true, error = null))
                    retrySignal.intValue++
                }
                // Fires when the video output appears. The current track's height then stands for
                // the stream quality.
                MediaPlayer.Event.Vout -> {
                    // height źródła — łatwy wyznacznik jakości
                    player.currentVideoTrack?.let { tr ->
                        setState(onState, st, st.value.copy(videoHeight = tr.height))
                    }
                }
                MediaPlayer.Event.ESAdded -> vlcReadAudioTracks(player, st, onState)
            }
        }
        player.setEventListener(listener)
        // Renders into the remembered VLCVideoLayout without subtitles and without a TextureView.
        player.attachViews(layout, null, false, false)
        // The returned disposable receives both the player and libVlc.
        VlcHostPlayerDisposable(player, libVlc)
    }

    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, player) {
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_STOP -> runCatching { if (player.isPlaying) player.pause() }
                Lifecycle.Event.ON_START -> if (!pausedNow.value) runCatching { player.play() }
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        VlcHostLifecycleDisposable(owner, obs)
    }

    // A change of decode mode, or a new player (new user agent), reopens the same URL.
    LaunchedEffect(url, vlcDecode, player) {
        if (url != null) {
            lastUrl[0] = url
            retrySignal.intValue = 0
            setState(onState, st, PlaybackState())
            // A fresh Media is built for every open, because its options and decoder settings are
            // per-media.
            val media = Media(libVlc, Uri.parse(url))
            vlcApplyDecode(vlcDecode, media)
            // network-caching już podane w LibVLC(args) — to per-media nadpisuje na tym streamie
            media.addOption(":network-caching=5000")
            if (userAgent.isNotBlank()) {
                media.addOption(":http-user-agent=$userAgent")
            }
            player.media = media
            // The player holds its own reference to the media after it is set, so the local one is
            // released at once.
            media.release()
            // When paused, the media is loaded but not started. The paused effect calls play()
            // later.
            if (!paused) player.play()
        }
    }

    LaunchedEffect(retrySignal.intValue) {
        if (retrySignal.intValue > 0) {
            delay(1500)
            // ponowne otwarcie ostatniego URL na świeżym Media
            try {
                val u = lastUrl[0]
                // Skipped while paused. The counter is not reset, so nothing retries again until
                // another error or a new URL.
                if (u != null && !pausedNow.value) {
                    val media = Media(libVlc, Uri.parse(u))
                    vlcApplyDecode(vlcDecode, media)
                    media.addOption(":network-caching=5000")
                    if (userAgent.isNotBlank()) media.addOption(":http-user-agent=$userAgent")
                    player.media = media
                    media.release()
                    player.play()
                }
            } catch (_: Exception) {}
        }
    }

    LaunchedEffect(paused) {
        // pause() is called only while playing. play() is wrapped because it may fail when no
        // media is set.
        try { if (paused) { if (player.isPlaying) player.pause() } else { player.play() } } catch (_: Exception) {}
    }

    // Unlike the Exo host, null leaves the current track unchanged. The value is passed as a
    // libVLC track id, which matches the TrackInfo ids built in vlcReadAudioTracks, not a list
    // position.
    LaunchedEffect(selectedAudio) {
        try {
            if (selectedAudio != null) {
                player.setAudioTrack(selectedAudio)
            }
        } catch (_: Exception) {}
    }

    // Returns the remembered layout, so the player stays attached to the same view across
    // recompositions.
    AndroidView(
        factory = { layout },
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .background(Color.Black),
    )
}

/** Czyta listę ścieżek audio z libVLC i aktualizuje stan. */
@SuppressLint("Recycle")
private fun vlcReadAudioTracks(
    player: MediaPlayer,
    st: MutableState<PlaybackState>,
    onState: (PlaybackState) -> Unit,
) {
    try {
        // A null track list leaves the state unchanged. This runs on both Playing and ESAdded, so
        // tracks that appear later are still picked up.
        val descs = player.audioTracks ?: return
        // The entry with id -1 is dropped. An unnamed track gets a label such as "Audio 3".
        val infos = descs.filter { it.id != -1 }.map {
            TrackInfo(id = it.id, label = it.name ?: "Audio ${it.id}")
        }
        setState(onState, st, st.value.copy(audioTracks = infos))
    } catch (_: Exception) {}
}

/**
 * The second flag forces hardware decoding. AUTO enables hardware but lets libVLC fall back, HW
 * forces it, and SW turns it off.
 */
private fun vlcApplyDecode(vlcDecode: VlcDecode, media: Media) {
    when (vlcDecode) {
        VlcDecode.AUTO -> media.setHWDecoderEnabled(true, false)
        VlcDecode.HW -> media.setHWDecoderEnabled(true, true)
        VlcDecode.SW -> media.setHWDecoderEnabled(false, false)
    }
}

// ── System MediaPlayer ──────────────────────────────────────────────────────

@SuppressLint("Recycle")
@Composable
private fun SystemHost(
    url: String?,
    paused: Boolean,
    userAgent: String,
    selectedAudio: Int?,
    onState: (PlaybackState) -> Unit,
) {
    val context = LocalContext.current
    val retrySignal = remember { mutableIntStateOf(0) }
    // Created once and never rebuilt. A change of userAgent takes effect only on the next open.
    val mp = remember { android.media.MediaPlayer() }
    // Holds the TextureView's current Surface, so systemStartUrl can reattach it after each reset.
    val surface = remember { arrayOfNulls<Surface>(1) }
    // start() is valid only once prepared; a plain holder like surface.
    val prepared = remember { booleanArrayOf(false) }

    val st = remember { mutableStateOf(PlaybackState()) }
    // The newest paused value, for the listeners and the observer registered before it changed.
    val pausedNow = rememberUpdatedState(paused)

    DisposableEffect(mp) {
        // Starts playback only when not paused. Otherwise the paused effect or ON_START starts it
        // later, because prepared is now true.
        mp.setOnPreparedListener {
            prepared[0] = true
            setState(onState, st, st.value.copy(playing = !pausedNow.value, buffering = false, error = null))
            if (!pausedNow.value) it.start()
        }
        // A height of 0 means the size is not known yet and is ignored.
        mp.setOnVideoSizeChangedListener { _, _, h ->
            if (h > 0) setState(onState, st, st.value.copy(videoHeight = h))
        }
        mp.setOnInfoListener { _, what, _ ->
            when (what) {
                android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START -> setState(onState, st, st.value.copy(buffering = true))
                android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END -> setState(onState, st, st.value.copy(buffering = false))
            }
            // Returning false marks the info event as not handled.
            false
        }
        mp.setOnErrorListener { _, _, _ ->
            prepared[0] = false
            setState(onState, st, st.value.copy(buffering = true, error = null))
            // Returning true marks the error as handled, so the completion callback is not
            // triggered. The counter increment schedules systemStartUrl.
            retrySignal.intValue++; true
        }
        // stop() and reset() can throw in some player states, so they are wrapped. This lets
        // release() always run.
        onDispose { runCatching { mp.stop() }; runCatching { mp.reset() }; mp.release() }
    }

    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_STOP -> runCatching { if (mp.isPlaying) mp.pause() }
                // Resumes only a prepared player and only when the user has not paused.
                Lifecycle.Event.ON_START -> if (!pausedNow.value && prepared[0]) runCatching { mp.start() }
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        SystemHostLifecycleDisposable(owner, obs)
    }

    // Keyed only on url, so the userAgent captured here is used for this open and for its retries.
    LaunchedEffect(url) {
        if (url != null) {
            retrySignal.intValue = 0
            prepared[0] = false
            setState(onState, st, PlaybackState())
            systemStartUrl(mp, userAgent, context, surface, retrySignal, url)
        }
    }

    LaunchedEffect(retrySignal.intValue) {
        if (retrySignal.intValue > 0) {
            delay(1500)
            // Reopens the url captured when this effect started, which is the current one because
            // a URL change also resets the counter.
            url?.let { systemStartUrl(mp, userAgent, context, surface, retrySignal, it) }
        }
    }

    // Before prepared, the OnPreparedListener starts playback instead.
    LaunchedEffect(paused) {
        try { if (paused) { if (mp.isPlaying) mp.pause() } else if (prepared[0]) mp.start() } catch (_: Exception) {}
    }

    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    // The Surface may arrive before or after the player opens a stream. It is set
                    // immediately here, and stored for later opens.
                    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                        val s = Surface(texture)
                        surface[0] = s
                        runCatching { mp.setSurface(s) }
                    }

                    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

                    // Detaches the player before releasing the Surface. Returning true tells the
                    // view the texture may be released.
                    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                        runCatching { mp.setSurface(null) }
                        surface[0]?.release()
                        surface[0] = null
                        return true
                    }

                    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
                }
            }
        },
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .background(Color.Black),
    )
}

// ── Helpers ─────────────────────────────────────────────────────────────────

internal fun setState(
    onState: (PlaybackState) -> Unit,
    st: MutableState<PlaybackState>,
    ns: PlaybackState,
) {
    // The local copy is written first, so code reading st.value inside onState already sees the
    // new state.
    st.value = ns
    onState(ns)
}

/** Resetuje MediaPlayer i otwiera URL; przy błędzie zgłasza ponowienie. */
private fun systemStartUrl(
    mp: android.media.MediaPlayer,
    userAgent: String,
    context: Context,
    surface: Array<Surface?>,
    retrySignal: MutableIntState,
    u: String,
) {
    try {
        // Returns the player to idle, which is required before setDataSource can be called again.
        mp.reset()
        val headers = if (userAgent.isNotBlank()) hashMapOf("User-Agent" to userAgent) else null
        if (headers != null) {
            mp.setDataSource(context, Uri.parse(u), headers)
        } else {
            mp.setDataSource(context, Uri.parse(u))
        }
        surface[0]?.let { mp.setSurface(it) }
        // Preparation is asynchronous. Success arrives in OnPreparedListener and later failures
        // arrive in OnErrorListener.
        mp.prepareAsync()
    } catch (_: Exception) {
        // A synchronous failure, such as a bad URI or an illegal state, also goes through the
        // delayed retry path.
        retrySignal.intValue++
    }
}

/**
 * Sets an explicit MIME type from the URL path, because IPTV URLs often lack a usable extension.
 * When nothing matches, ExoPlayer infers the type itself.
 */
@OptIn(UnstableApi::class)
internal fun buildExoMediaItem(url: String): MediaItem {
    val path = url.substringBefore('?').lowercase(Locale.ROOT)
    return MediaItem.Builder().setUri(url).apply {
        when {
            // HLS is checked first, so a path containing both "dash" and "m3u8" is typed as HLS.
            path.endsWith(".m3u8") || path.contains("hls") || path.contains("m3u8") ->
                setMimeType(MimeTypes.APPLICATION_M3U8)
            path.endsWith(".mpd") || path.contains("dash") ->
                setMimeType(MimeTypes.APPLICATION_MPD)
            // TS bez rozszerzenia → MPEG-TS
            path.endsWith(".ts") || path.contains("mpegts") || path.contains("/ts/") ->
                setMimeType(MimeTypes.VIDEO_MP2T)
        }
    }.build()
}
