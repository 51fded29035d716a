package com.midalio.iptv.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midalio.iptv.ui.theme.fazaText
import com.midalio.iptv.vm.MainViewModel
import java.io.File
import kotlin.random.Random

// Detects TV devices via the UI mode and the leanback feature flag.
private fun isTvDevice(ctx: Context): Boolean {
    val ui = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    // If the service is unavailable, the safe cast gives null and the check falls through to the
    // feature test.
    if (ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
    val pm = ctx.packageManager
    return pm.hasSystemFeature("android.software.leanback") ||
            pm.hasSystemFeature("android.software.leanback")
}

// ---------------- Settings shared pieces ----------------

private fun fileExport(ctx: Context, json: String) {
    try {
        // getExternalFilesDir returns null when shared storage is unavailable, so the app falls
        // back to internal storage. Import reads the same folder and name, so a copy written here
        // is found there.
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        val f = File(dir, "midalio-iptv-listy.json")
        f.writeText(json)
        Toast.makeText(ctx, "Zapisano kopię w:\n${f.absolutePath}", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(ctx, "Nie udało się zapisać: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

private fun fileImport(ctx: Context, vm: MainViewModel) {
    try {
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        val f = File(dir, "midalio-iptv-listy.json")
        if (!f.exists()) {
            Toast.makeText(ctx, "Brak kopii. Wgraj plik jako:\n${f.absolutePath}", Toast.LENGTH_LONG).show()
            return
        }
        // A false result means the file was read but its content was rejected. Read failures go to
        // the catch below instead.
        if (vm.importJson(f.readText())) {
            Toast.makeText(ctx, "Przywrócono listy z:\n${f.absolutePath}", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(ctx, "Nieprawidłowy plik kopii.", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(ctx, "Błąd odczytu: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/**
 * Returns null whenever a toast has already explained why (missing file, not M3U, read error), so
 * callers only need to check for null.
 */
private fun fileReadM3u(ctx: Context): String? {
    try {
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        val f = File(dir, "lista.m3u")
        if (!f.exists()) {
            Toast.makeText(ctx, "Brak pliku. Wgraj liste jako:\n${f.absolutePath}", Toast.LENGTH_LONG).show()
            return null
        }
        val txt = f.readText()
        // Either marker is enough, so a list that has #EXTINF entries but no #EXTM3U header is
        // still accepted.
        if (!txt.contains("#EXTM3U") && !txt.contains("#EXTINF")) {
            Toast.makeText(ctx, "To nie wyglada na plik M3U.", Toast.LENGTH_LONG).show()
            return null
        }
        Toast.makeText(ctx, "Wczytano z:\n${f.absolutePath}", Toast.LENGTH_LONG).show()
        return txt
    } catch (e: Exception) {
        Toast.makeText(ctx, "Blad odczytu: ${e.message}", Toast.LENGTH_LONG).show()
        return null
    }
}

@Composable
private fun MiniBtn(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.focusBorder(RoundedCornerShape(18.dp)),
                   colors = ButtonDefaults.outlinedButtonColors(contentColor = fazaText),
                   contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)) { Text(text) }
}

private fun randomCode(): String {
    // 57 symbols with I, O, l, 0 and 1 left out. A code is 20 independent picks from them.
    val abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
    return (1..20).map { abc[Random.nextInt(abc.length)] }.joinToString("")
}
