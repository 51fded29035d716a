package com.midalio.iptv.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.midalio.iptv.data.PlaylistConfig
import com.midalio.iptv.data.SourceMode
import com.midalio.iptv.ui.theme.fazaDark
import com.midalio.iptv.ui.theme.fazaSurface2
import com.midalio.iptv.ui.theme.fazaText
import com.midalio.iptv.ui.theme.fazaTextDim
import com.midalio.iptv.ui.theme.fazaYellow

// --- Playlist editor state accessors ---

private fun playlistEditorName(nameDelegate: MutableState<String>): String {
    return nameDelegate.value
}

private fun setPlaylistEditorName(nameDelegate: MutableState<String>, s: String) { nameDelegate.value = s }

private fun playlistEditorMode(modeDelegate: MutableState<SourceMode>): SourceMode {
    return modeDelegate.value
}

private fun setPlaylistEditorMode(modeDelegate: MutableState<SourceMode>, mode: SourceMode) {
    modeDelegate.value = mode
}

private fun playlistEditorM3uUrl(m3uUrlDelegate: MutableState<String>): String {
    return m3uUrlDelegate.value
}

private fun setPlaylistEditorM3uUrl(m3uUrlDelegate: MutableState<String>, s: String) {
    m3uUrlDelegate.value = s
}

private fun playlistEditorM3uContent(m3uContentDelegate: MutableState<String>): String {
    return m3uContentDelegate.value
}

private fun setPlaylistEditorM3uContent(m3uContentDelegate: MutableState<String>, s: String) {
    m3uContentDelegate.value = s
}

private fun playlistEditorHost(hostDelegate: MutableState<String>): String {
    return hostDelegate.value
}

private fun setPlaylistEditorHost(hostDelegate: MutableState<String>, s: String) {
    hostDelegate.value = s
}

private fun playlistEditorUser(userDelegate: MutableState<String>): String {
    return userDelegate.value
}

private fun setPlaylistEditorUser(userDelegate: MutableState<String>, s: String) {
    userDelegate.value = s
}

private fun playlistEditorPass(passDelegate: MutableState<String>): String {
    return passDelegate.value
}

private fun setPlaylistEditorPass(passDelegate: MutableState<String>, s: String) {
    passDelegate.value = s
}

private fun playlistEditorEpgOverride(epgOverrideDelegate: MutableState<String>): String {
    return epgOverrideDelegate.value
}

private fun setPlaylistEditorEpgOverride(epgOverrideDelegate: MutableState<String>, s: String) {
    epgOverrideDelegate.value = s
}

private fun playlistEditorUserAgent(userAgentDelegate: MutableState<String>): String {
    return userAgentDelegate.value
}

private fun setPlaylistEditorUserAgent(userAgentDelegate: MutableState<String>, s: String) {
    userAgentDelegate.value = s
}

// On TV devices (or when no document picker exists) the M3U file is read directly instead.
private fun pickM3uFile(
    ctxM3u: Context,
    pickM3u: ManagedActivityResultLauncher<Array<String>, Uri?>,
    m3uContentDelegate: MutableState<String>
) {
    // On a TV device the picker is never launched. A null read result leaves the current M3U
    // content as it was, in both this branch and the fallback below.
    if (isTvDevice(ctxM3u)) {
        val r = fileReadM3u(ctxM3u)
        if (r != null) setPlaylistEditorM3uContent(m3uContentDelegate, r)
    } else try {
        pickM3u.launch(
            arrayOf("audio/x-mpegurl", "application/x-mpegurl", "text/plain", "*/*")
        )
    } catch (e: ActivityNotFoundException) {
        // Reached only when no activity can handle the picker intent, so the user still gets a way
        // to load a file.
        val r = fileReadM3u(ctxM3u)
        if (r != null) setPlaylistEditorM3uContent(m3uContentDelegate, r)
    }
}

private fun savePlaylist(
    onSave: (String, PlaylistConfig) -> Unit,
    nameDelegate: MutableState<String>,
    modeDelegate: MutableState<SourceMode>,
    m3uUrlDelegate: MutableState<String>,
    m3uContentDelegate: MutableState<String>,
    hostDelegate: MutableState<String>,
    userDelegate: MutableState<String>,
    passDelegate: MutableState<String>,
    epgOverrideDelegate: MutableState<String>,
    userAgentDelegate: MutableState<String>
) {
    // The name is used as the id exactly as typed, without trimming, so "News" and "News " are
    // different ids.
    val id = playlistEditorName(nameDelegate)
    // Every text field except the raw M3U content is trimmed, so spaces at either end of the
    // password or user agent are dropped. The pasted or loaded playlist body is stored verbatim.
    val config = PlaylistConfig(
        mode = playlistEditorMode(modeDelegate),
        m3uUrl = playlistEditorM3uUrl(m3uUrlDelegate).trim(),
        m3uContent = playlistEditorM3uContent(m3uContentDelegate),
        host = playlistEditorHost(hostDelegate).trim(),
        username = playlistEditorUser(userDelegate).trim(),
        password = playlistEditorPass(passDelegate).trim(),
        epgUrl = playlistEditorEpgOverride(epgOverrideDelegate).trim(),
        userAgent = playlistEditorUserAgent(userAgentDelegate).trim()
    )
    onSave(id, config)
}

@Composable
private fun FazaField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    password: Boolean = false
) {
    // Fields are single-line, so pasted newlines never enter the value. The password flag only
    // masks what is shown; onChange still receives the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        visualTransformation =
            if (password) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = fazaText,
            unfocusedTextColor = fazaText,
            focusedBorderColor = fazaYellow,
            unfocusedBorderColor = fazaSurface2,
            focusedLabelColor = fazaYellow,
            unfocusedLabelColor = fazaTextDim,
            cursorColor = fazaYellow
        )
    )
}

@Composable
private fun ModePill(
    text: String,
    selected: Boolean,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    // The selected pill swaps background and text colours, so the current mode is visible without
    // focus.
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = if (selected) fazaYellow else fazaSurface2,
        contentColor = if (selected) fazaDark else fazaText,
        modifier = Modifier.then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            fontWeight = FontWeight.Medium
        )
    }
}
