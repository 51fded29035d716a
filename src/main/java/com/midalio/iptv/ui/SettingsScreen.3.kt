package com.midalio.iptv.ui

import android.content.ActivityNotFoundException
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.midalio.iptv.data.Engine
import com.midalio.iptv.data.Skin
import com.midalio.iptv.data.VlcDecode
import com.midalio.iptv.ui.theme.FazaText
import com.midalio.iptv.ui.theme.FazaTextDim
import com.midalio.iptv.ui.theme.FazaYellow
import com.midalio.iptv.vm.MainViewModel
import kotlinx.coroutines.delay

/** Playback & EPG: silnik odtwarzania, dekodowanie VLC, skórka, domyślne EPG/logo i kopie list. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PlaybackEpgMenu(vm: MainViewModel) {
    val state by vm.state.collectAsState()
    // The draft resets whenever the stored default EPG address changes. Typing only edits this
    // local copy, and nothing is persisted until "Zapisz".
    var epgUrl by remember(state.defaultEpgUrl) { mutableStateOf(state.defaultEpgUrl) }
    val focus = remember { FocusRequester() }
    // Fokus na pierwszy przycisk — ponawiany (12 × 40 ms), dopóki węzeł nie jest jeszcze podpięty.
    LaunchedEffect(Unit) {
        repeat(12) {
            try {
                focus.requestFocus()
                // This returns from the whole effect, not just this repeat pass, so one successful
                // request ends the retries. If all 12 attempts throw, the screen simply opens
                // without initial focus.
                return@LaunchedEffect
            } catch (e: Exception) {
                delay(40)
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(16.dp)
    ) {
        Text("Silnik odtwarzania", color = FazaYellow, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only this pill gets the focus requester, so ExoPlayer is where focus starts. The
            // other pills pass null and get no requester.
            ModePill("ExoPlayer", state.engine == Engine.EXO, focus) { vm.setEngine(Engine.EXO) }
            ModePill("VLC", state.engine == Engine.VLC, null) { vm.setEngine(Engine.VLC) }
            ModePill("Systemowy", state.engine == Engine.SYSTEM, null) { vm.setEngine(Engine.SYSTEM) }
        }
        Text(
            "VLC \u2014 najwi\u0119cej format\u00f3w i d\u017awi\u0119ku (AC-3/E-AC-3/MP2). Systemowy \u2014 natywny dekoder urz\u0105dzenia (czasem \u0142apie kana\u0142y, kt\u00f3rych ExoPlayer nie chce). Zmiana dzia\u0142a po prze\u0142\u0105czeniu kana\u0142u.",
            modifier = Modifier.padding(top = 4.dp),
            color = FazaTextDim,
            style = MaterialTheme.typography.labelSmall
        )

        Spacer(Modifier.height(14.dp))
        Text("Dekodowanie VLC", color = FazaYellow, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ModePill("Auto", state.vlcDecoding == VlcDecode.AUTO, null) { vm.setVlcDecoding(VlcDecode.AUTO) }
            ModePill("Sprz\u0119towe", state.vlcDecoding == VlcDecode.HW, null) { vm.setVlcDecoding(VlcDecode.HW) }
            ModePill("Programowe", state.vlcDecoding == VlcDecode.SW, null) { vm.setVlcDecoding(VlcDecode.SW) }
        }
        Text(
            "Je\u015bli kana\u0142 (np. HEVC/H.265) nie gra na VLC \u2014 ustaw \u201eProgramowe\u201d. Wolniej, ale cz\u0119sto rusza.",
            modifier = Modifier.padding(top = 4.dp),
            color = FazaTextDim,
            style = MaterialTheme.typography.labelSmall
        )

        Spacer(Modifier.height(20.dp))
        Text("Sk\u00f3rka (wygl\u0105d)", color = FazaYellow, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ModePill("Klasyczny", state.skin == Skin.KLASYCZNY, null) { vm.setSkin(Skin.KLASYCZNY) }
            ModePill("Noc", state.skin == Skin.NOC, null) { vm.setSkin(Skin.NOC) }
            ModePill("Kameleon", state.skin == Skin.KAMELEON, null) { vm.setSkin(Skin.KAMELEON) }
        }
        Text(
            "Noc \u2014 czer\u0144 z prze\u015bwituj\u0105c\u0105 szaro\u015bci\u0105. Kameleon \u2014 przenikaj\u0105ce si\u0119 barwy.",
            modifier = Modifier.padding(top = 4.dp),
            color = FazaTextDim,
            style = MaterialTheme.typography.labelSmall
        )

        Spacer(Modifier.height(20.dp))
        Text("Domy\u015blne EPG (XMLTV)", color = FazaYellow, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            "Dzia\u0142a, gdy lista NIE ma w\u0142asnego EPG/logo. Je\u015bli lista ma swoje \u2014 u\u017cywa swojego.",
            color = FazaTextDim,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.height(8.dp))
        // The presets only fill the address field below. Picking one does not save it or refresh
        // the EPG.
        val epgPresets = listOf(
            "epg.ovh  pl.xml \u2014 5 dni" to "https://epg.ovh/pl.xml",
            "epg.ovh  pl.gz \u2014 5 dni (GZ)" to "https://epg.ovh/pl.gz",
            "epg.ovh  plar.xml \u2014 10 dni + archiwum" to "https://epg.ovh/plar.xml",
            "epg.ovh  plar.gz \u2014 10 dni + arch. (GZ)" to "https://epg.ovh/plar.gz",
            "epg.ovh  pltv.xml \u2014 z opisami/ocenami" to "https://epg.ovh/pltv.xml",
            "epg.ovh  pltv.gz \u2014 z opisami (GZ)" to "https://epg.ovh/pltv.gz"
        )
        // This is not keyed to any state, so the menu starts closed on each new entry into this
        // screen.
        var menuOpen by remember { mutableStateOf(false) }
        Box {
            OutlinedButton(
                onClick = { menuOpen = true },
                modifier = Modifier.focusBorder(RoundedCornerShape(20.dp)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = FazaText)
            ) {
                Text("Gotowe \u017ar\u00f3d\u0142a EPG")
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                epgPresets.forEach { (label, url) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            epgUrl = url
                            menuOpen = false
                        }
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        FazaField("Adres XMLTV (xml lub gz)", epgUrl, { epgUrl = it })
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { vm.setDefaultEpgUrl(epgUrl) },
                modifier = Modifier.focusBorder(RoundedCornerShape(20.dp)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = FazaText)
            ) {
                Text("Zapisz")
            }
            OutlinedButton(
                onClick = { vm.refreshEpg() },
                modifier = Modifier.focusBorder(RoundedCornerShape(20.dp)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = FazaText)
            ) {
                Text("Od\u015bwie\u017c EPG")
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "GZ jest mniejsze (szybsze pobieranie), XML czyta ka\u017cdy parser. Je\u015bli jedno nie dzia\u0142a, wybierz drugie.",
            color = FazaTextDim,
            style = MaterialTheme.typography.labelSmall
        )

        Spacer(Modifier.height(20.dp))
        Text("Logo z zewn\u0105trz (picony)", color = FazaYellow, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            "U\u017cywane TYLKO gdy lista i EPG nie maj\u0105 logo. Adres bazowy, np. https://epg.ovh/logo/ (logo budowane jako adres + nazwa kana\u0142u + .png \u2014 dopasowanie orientacyjne).",
            color = FazaTextDim,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.height(8.dp))
        // This follows the same pattern as the EPG address: it is a local draft that reloads when
        // the stored logo base changes, and it is saved only by a button.
        var logoBase by remember(state.logoBaseUrl) { mutableStateOf(state.logoBaseUrl) }
        FazaField("Adres bazowy logo (puste = wy\u0142\u0105czone)", logoBase, { logoBase = it })
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { vm.setLogoBaseUrl(logoBase) },
                modifier = Modifier.focusBorder(RoundedCornerShape(20.dp)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = FazaText)
            ) {
                Text("Zapisz")
            }
            OutlinedButton(
                onClick = {
                    logoBase = ""
                    vm.setLogoBaseUrl(logoBase)
                },
                modifier = Modifier.focusBorder(RoundedCornerShape(20.dp)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = FazaText)
            ) {
                Text("Wy\u0142\u0105cz")
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("Kopia zapasowa list", color = FazaYellow, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            "Zapisz listy do pliku, by przywr\u00f3ci\u0107 je po reinstalacji. Plik przetrwa odinstalowanie.",
            color = FazaTextDim,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.height(8.dp))
        val ctx = LocalContext.current
        val exportLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/json")
        ) { uri ->
            if (uri != null) {
                try {
                    // Kotlin's toByteArray() defaults to UTF-8. If the provider returns no stream,
                    // the write is skipped.
                    ctx.contentResolver.openOutputStream(uri)?.use { it.write(vm.exportJson().toByteArray()) }
                    Toast.makeText(ctx, "Zapisano kopi\u0119 list.", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // The catch also covers failures inside exportJson(), not just I/O, so any
                    // error ends as a toast instead of a crash.
                    Toast.makeText(ctx, "B\u0142\u0105d zapisu: " + e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
        val importLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            if (uri != null) {
                try {
                    // A null stream becomes an empty string and goes to importJson() like any
                    // other text. Its boolean result alone picks the success or invalid-file
                    // toast.
                    val text = ctx.contentResolver.openInputStream(uri)
                        ?.bufferedReader()?.use { it.readText() } ?: ""
                    if (vm.importJson(text)) {
                        Toast.makeText(ctx, "Przywr\u00f3cono listy z kopii.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(ctx, "Nieprawid\u0142owy plik kopii.", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(ctx, "B\u0142\u0105d odczytu: " + e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
        // This is read from the view model once, when first composed, with no key. From then on
        // the field is the source, and each edit is pushed back through setCloudCode().
        var cloudCode by remember { mutableStateOf(vm.cloudCode()) }

        Text(
            "Eksport:",
            color = FazaText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge
        )
        Spacer(Modifier.height(4.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            MiniBtn("\ud83d\udce5 W aplikacji") { fileExport(ctx, vm.exportJson()) }
            MiniBtn("\ud83d\udcc2 Mened\u017cer plik\u00f3w") {
                try {
                    // CreateDocument treats this as a suggested file name, and the user may change
                    // it in the picker.
                    exportLauncher.launch("moje-iptv-listy.json")
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        ctx,
                        "Brak mened\u017cera plik\u00f3w \u2014 u\u017cyj \u201eW aplikacji\u201d lub \u201eNa serwer\u201d.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            MiniBtn("\u2601 Na serwer") {
                // Przy pierwszym eksporcie generujemy kod kopii.
                if (cloudCode.isBlank()) cloudCode = randomCode()
                // The code is persisted before the upload starts, so it is kept even if the export
                // then fails.
                vm.setCloudCode(cloudCode)
                // The first callback argument is ignored. The code is appended to the message so
                // the user can copy it to the other device.
                vm.cloudExport(cloudCode) { _, msg ->
                    Toast.makeText(ctx, msg + "\nKod: " + cloudCode, Toast.LENGTH_LONG).show()
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Import (wybierz \u017ar\u00f3d\u0142o):",
            color = FazaText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge
        )
        Spacer(Modifier.height(4.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            MiniBtn("\ud83d\udce5 Z aplikacji") { fileImport(ctx, vm) }
            MiniBtn("\ud83d\udcc2 Wybierz plik") {
                try {
                    importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        ctx,
                        "Brak mened\u017cera plik\u00f3w \u2014 u\u017cyj \u201eZ aplikacji\u201d lub \u201eZ serwera\u201d.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            MiniBtn("\u2601 Z serwera") {
                // This uses whatever the field holds right now, which may differ from the last
                // exported code. It is saved before the download starts.
                vm.setCloudCode(cloudCode)
                vm.cloudImport(cloudCode) { _, msg ->
                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        FazaField("Kod kopii w chmurze (ten sam na TV i telefonie)", cloudCode, {
            // Every keystroke is persisted immediately; there is no separate save step for the
            // code.
            cloudCode = it
            vm.setCloudCode(it)
        })
        Text(
            "\u201eW aplikacji\u201d = plik na tym urz\u0105dzeniu (dobre na TV). \u201eMened\u017cer plik\u00f3w\u201d = wyb\u00f3r miejsca/pliku (telefon). \u201eSerwer\u201d = prywatna kopia pod losowym kodem. Przy pierwszym \u201eNa serwer\u201d apka wygeneruje d\u0142ugi kod \u2014 przepisz go na drugie urz\u0105dzenie i tam u\u017cyj \u201eZ serwera\u201d. Tylko kto\u015b z tym kodem pobierze list\u0119.",
            modifier = Modifier.padding(top = 4.dp),
            color = FazaTextDim,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
