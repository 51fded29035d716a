package com.midalio.iptv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.midalio.iptv.data.AppState
import com.midalio.iptv.data.Skin
import com.midalio.iptv.data.Storage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BackupTest : AppTest() {
    private val original by lazy { pastedState(server.base()) }

    override fun savedState() = original

    private fun toast(t: String) = until { ShadowToast.getTextOfLatestToast() == t }

    private fun folder() = context().getExternalFilesDir(null) ?: context().filesDir

    /** Back to the playlists, delete the only one, switch the skin: what an import must undo. */
    private fun loseTheList() {
        compose.onNodeWithContentDescription("Back").performClick()
        click("Usuń")
        compose.onNodeWithText("⚙ Odtwarzanie i EPG", substring = true).performClick()
        click("Noc")
        stored { it.playlists.isEmpty() && it.skin == Skin.NOC }
    }

    /** The list with its favourite and the settings are back, and its channels load again. */
    private fun restored(expected: AppState = original) {
        stored { it == expected }
        backToChannels()
        waitFor("Bajki 24")
    }

    @Test
    fun backupInTheAppsFolderRestoresAndAnotherFileIsRefused() {
        openPlayback()
        click("📥 W aplikacji")
        val file = File(folder(), "midalio-iptv-listy.json")
        toast("Zapisano kopię w:\n${file.absolutePath}")
        assertEquals(original, Storage(context()).decode(file.readText()))
        loseTheList()
        click("📥 Z aplikacji")
        toast("Przywrócono listy z:\n${file.absolutePath}")
        file.writeText("#EXTM3U\n") // a playlist in place of the backup
        click("📥 Z aplikacji")
        toast("Nieprawidłowy plik kopii.")
        restored()
    }

    @Test
    fun backupThroughTheDocumentPickerRestores() {
        val file = File(folder(), "wybrana.json")
        // Robolectric cannot open a file:// uri for writing on JDK 17 (java.io is not opened to
        // it), so the created document is a content uri the shadow resolver writes to the file.
        val created = Uri.parse("content://com.android.externalstorage.documents/document/wybrana.json")
        shadowOf(context().contentResolver).registerOutputStreamSupplier(created) { file.outputStream() }
        openPlayback()
        click("📂 Menedżer plików")
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(created))
        toast("Zapisano kopię list.")
        assertEquals(original, Storage(context()).decode(file.readText()))
        loseTheList()
        click("📂 Wybierz plik")
        pick(file)
        toast("Przywrócono listy z kopii.")
        restored()
    }

    @Test
    fun serverBackupTakesACodeMadeOnTheFirstSendAndRestoresItOnAFreshApp() {
        openPlayback()
        val field = "Kod kopii w chmurze (ten sam na TV i telefonie)"
        type(field, "abc")
        click("☁ Na serwer")
        toast("Podaj kod (min. 4 znaki).\nKod: abc")
        type(field, "nieznany")
        click("☁ Z serwera")
        toast("Brak kopii na serwerze (HTTP 404).")
        type(field, "")
        click("☁ Na serwer")
        stored { it.cloudCode.length == 20 }
        val code = Storage(context()).load().cloudCode
        toast("Wysłano kopię na serwer (kod: $code).\nKod: $code")
        assertEquals(1, requested("POST /kopia.php?code=$code "))

        // Another device, just installed: only the backup server's address is set.
        compose.activity.viewModelStore.clear()
        Storage(context()).save(AppState(defaultEpgUrl = "", backupUrl = original.backupUrl))
        compose.activityRule.scenario.recreate()
        waitFor("Dodaj listę kanałów w ustawieniach.")
        openPlayback()
        type(field, code)
        click("☁ Z serwera")
        toast("Przywrócono listy z serwera.")
        restored(original.copy(cloudCode = code))
    }
}
