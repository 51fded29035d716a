package com.midalio.iptv.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.midalio.iptv.data.Playlist
import com.midalio.iptv.data.PlaylistConfig
import com.midalio.iptv.data.SourceMode
import com.midalio.iptv.ui.theme.fazaDark
import com.midalio.iptv.ui.theme.fazaText
import com.midalio.iptv.ui.theme.fazaTextDim
import com.midalio.iptv.ui.theme.fazaYellow
import kotlinx.coroutines.delay

// Formularz edycji jednej listy: nazwa, zrodlo (M3U albo Xtream), EPG, User-Agent oraz Anuluj/Zapisz.
@Composable
private fun PlaylistEditor(
    initial: Playlist?,
    onCancel: () -> Unit,
    onSave: (String, PlaylistConfig) -> Unit
) {
    // Each field is seeded once by remember with no key. If a different initial arrives while the
    // editor stays composed, the fields keep their old values. With no initial, every field starts
    // from the PlaylistConfig() defaults.
    val c = initial?.config ?: PlaylistConfig()
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var mode by remember { mutableStateOf(c.mode) }
    var m3uUrl by remember { mutableStateOf(c.m3uUrl) }
    var m3uContent by remember { mutableStateOf(c.m3uContent) }
    var host by remember { mutableStateOf(c.xtreamHost) }
    var user by remember { mutableStateOf(c.xtreamUser) }
    var pass by remember { mutableStateOf(c.xtreamPass) }
    var epgOverride by remember { mutableStateOf(c.epgUrlOverride) }
    var userAgent by remember { mutableStateOf(c.userAgent) }

    // Probuje ustawic fokus na pigulce trybu, ponawiajac co 40 ms, az wezel bedzie gotowy.
    val modeFocus = remember { FocusRequester() }
    // Runs once per entry into the editor. requestFocus throws while the requester is not yet
    // attached to a node, so it retries up to 12 times, 40 ms apart (about 480 ms in total). It
    // returns on the first success and gives up silently after the last failure.
    LaunchedEffect(Unit) {
        repeat(12) {
            try { modeFocus.requestFocus(); return@LaunchedEffect } catch (_: Exception) {}
            delay(40)
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .imePadding().navigationBarsPadding().padding(16.dp)
    ) {
        BrandLogo(Modifier, 20, height = 30.dp)
        Spacer(Modifier.height(16.dp))
        FazaField("Nazwa listy", name, { name = it })
        Spacer(Modifier.height(16.dp))

        Text("Źródło", color = fazaYellow, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Pigulka M3U dostaje fokus na starcie.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the M3U pill holds the focus requester. Even when the list starts in Xtream
            // mode, initial focus lands on the M3U pill without changing the selected mode.
            ModePill("M3U / M3U8", mode == SourceMode.M3U, modeFocus) { mode = SourceMode.M3U }
            ModePill("Xtream Codes", mode == SourceMode.XTREAM, null) { mode = SourceMode.XTREAM }
        }
        Spacer(Modifier.height(16.dp))

        // Switching mode only hides the other source's fields. Their state stays in memory and
        // keeps its values.
        if (mode == SourceMode.M3U) {
            FazaField("Adres listy M3U/M3U8", m3uUrl, { m3uUrl = it })
            Spacer(Modifier.height(8.dp))
            // Wczytanie listy M3U z pliku na urzadzeniu do pola m3uContent.
            val ctxM3u = LocalContext.current
            val pickM3u = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.OpenDocument()
            ) { uri ->
                if (uri == null) return@rememberLauncherForActivityResult
                try {
                    // use closes the reader even when reading throws. The whole file is read into
                    // memory. A null stream becomes "", which then fails the marker check below.
                    val txt = ctxM3u.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: ""
                    // Passes if either marker appears anywhere in the text. On rejection the
                    // previously loaded m3uContent is left unchanged.
                    if (!txt.contains("#EXTM3U") && !txt.contains("#EXTINF")) {
                        Toast.makeText(ctxM3u, "To nie wygląda na plik M3U.", Toast.LENGTH_LONG).show()
                        return@rememberLauncherForActivityResult
                    }
                    m3uContent = txt
                    Toast.makeText(ctxM3u, "Wczytano listę z pliku.", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // Any read failure only shows a toast. m3uContent keeps its earlier value.
                    Toast.makeText(ctxM3u, "Błąd odczytu: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { pickM3u.launch(arrayOf("*/*")) },
                    modifier = Modifier.focusBorder(RoundedCornerShape(20.dp)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = fazaText)
                ) { Text("Wczytaj listę z pliku .m3u") }
                // The clear button appears only while file content is loaded. Clearing it empties
                // the stored content on save.
                if (m3uContent.isNotBlank()) {
                    OutlinedButton(
                        onClick = { m3uContent = "" },
                        modifier = Modifier.focusBorder(RoundedCornerShape(20.dp)),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = fazaText)
                    ) { Text("Usuń plik") }
                }
            }
            Text(
                if (m3uContent.isNotBlank())
                    "Załadowano listę z pliku (${m3uContent.length} znaków). Plik ma pierwszeństwo przed adresem."
                else
                    "Możesz wpisać adres URL albo wczytać plik .m3u z urządzenia.",
                color = fazaTextDim, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 4.dp)
            )
        } else {
            FazaField("Host (np. http://serwer:8080)", host, { host = it })
            Spacer(Modifier.height(8.dp))
            FazaField("Użytkownik", user, { user = it })
            Spacer(Modifier.height(8.dp))
            FazaField("Hasło", pass, { pass = it }, secret = true)
        }

        Spacer(Modifier.height(16.dp))
        Text("EPG (opcjonalne)", color = fazaYellow, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("Puste = wykryj automatycznie (url-tvg z M3U / xmltv.php z Xtream).",
            color = fazaTextDim, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        FazaField("Adres XMLTV (nadpisanie)", epgOverride, { epgOverride = it })

        // User-Agent dla strumienia: pole do wpisania wlasnego oraz presety.
        Spacer(Modifier.height(16.dp))
        Text("User-Agent (dla list pod TV/LG)", color = fazaYellow, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("Gdy strumień nie startuje (kręci się w kółko), serwer może wymagać konkretnego User-Agenta. Wpisz własny lub użyj presetu. Puste = domyślny.",
            color = fazaTextDim, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        FazaField("User-Agent", userAgent, { userAgent = it })
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { userAgent = "VLC/3.0.20 LibVLC/3.0.20" },
                modifier = Modifier.focusBorder(RoundedCornerShape(20.dp)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = fazaText)
            ) { Text("VLC") }
            OutlinedButton(
                onClick = { userAgent = "Mozilla/5.0 (Web0S; Linux/SmartTV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36" },
                modifier = Modifier.focusBorder(RoundedCornerShape(20.dp)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = fazaText)
            ) { Text("LG TV (web0s)") }
            OutlinedButton(
                onClick = { userAgent = "" },
                modifier = Modifier.focusBorder(RoundedCornerShape(20.dp)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = fazaText)
            ) { Text("Domyślny (puste)") }
        }

        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f).focusBorder(RoundedCornerShape(20.dp)), colors = ButtonDefaults.outlinedButtonColors(contentColor = fazaText)) { Text("Anuluj") }
            Button(
                onClick = {
                    val cfgOut = PlaylistConfig(
                        mode = mode, m3uUrl = m3uUrl, xtreamHost = host,
                        xtreamUser = user, xtreamPass = pass, epgUrlOverride = epgOverride,
                        userAgent = userAgent,
                        m3uContent = m3uContent
                    )
                    val nm = name.ifBlank { if (mode == SourceMode.M3U) "" else "Xtream" }
                    onSave(nm, cfgOut)
                },
                modifier = Modifier.weight(1f).focusBorder(RoundedCornerShape(20.dp)),
                colors = ButtonDefaults.buttonColors(containerColor = fazaYellow, contentColor = fazaDark)
            ) { Text("Zapisz") }
        }
        Spacer(Modifier.height(24.dp))
        Text("Każda lista ma własne ulubione i ukryte. Dane trzymane lokalnie na urządzeniu.",
            color = fazaTextDim, style = MaterialTheme.typography.labelSmall)
    }
}
