/*
 * Adds playlists the way a user does: from an M3U address, a picked file, the app's external files
 * folder on a TV, and an Xtream Codes login. It then checks the channels, groups, guide and logo
 * requests that follow. PlaylistManagementTest starts from three saved lists and covers switching,
 * editing, reordering, deleting and refreshing. The checks wait on the screen or on the server's
 * request log rather than on fixed delays.
 */
package com.midalio.iptv

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.midalio.iptv.data.AppState
import com.midalio.iptv.data.Playlist
import com.midalio.iptv.data.PlaylistConfig
import com.midalio.iptv.data.SourceMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PlaylistTest : AppTest() {
    @Test
    fun m3uByUrlShowsChannelsGroupsAndLogos() {
        addM3u("Moja lista", "${server.base()}/lista.m3u")
        waitFor("▶ Mecz Dnia") // rows then show the programme, not their group
        text("Sport").assertExists() // EXTGRP
        text("Inne").assertExists() // no group
        text("Moja lista ▾").assertExists()
        // Logos arrive after the rows, so the test polls the server's request log instead of
        // checking it at once.
        compose.waitUntil(15_000) { server.requests().any { it.startsWith("GET /logos/wiadomosci24.png") } }
    }

    @Test
    fun m3uFromThePickerRefusesOtherFilesAndLoadsTheList() {
        compose.onNodeWithContentDescription("Ustawienia").performClick()
        compose.onNodeWithContentDescription("Add playlist").performClick()
        click("Wczytaj listę z pliku .m3u")
        // A plain text file is picked first and refused with a toast, so the picker is opened
        // again for a real M3U.
        pick(File(context().cacheDir, "notatka.txt").apply { writeText("zakupy: chleb") })
        assertEquals("To nie wygląda na plik M3U.", ShadowToast.getTextOfLatestToast())
        click("Wczytaj listę z pliku .m3u")
        pick(File(context().cacheDir, "moja.m3u").apply {
            writeText("#EXTM3U\n#EXTINF:-1 group-title=\"Plik\",Z pliku\n${server.base()}/stream/index.m3u8\n")
        })
        assertEquals("Wczytano listę z pliku.", ShadowToast.getTextOfLatestToast())
        click("Zapisz")
        waitFor("Z pliku")
    }

    @Test
    fun m3uFromTheAppFolderOnATv() {
        // With the leanback feature the device counts as a TV; no pick follows the file button in
        // this test, and the list comes from the lista.m3u written into the external files folder.
        shadowOf(context().packageManager).setSystemFeature("android.software.leanback", true)
        File(context().getExternalFilesDir(null), "lista.m3u")
            .writeText(server.base().let { File("stubs/data/lista.m3u").readText().replace("{{BASE}}", it) })
        compose.onNodeWithContentDescription("Ustawienia").performClick()
        compose.onNodeWithContentDescription("Add playlist").performClick()
        click("Wczytaj listę z pliku .m3u")
        click("Zapisz")
        waitFor("Arena Sport")
    }

    @Test
    fun xtreamShowsChannelsInCategoriesAndWrongDataTheError() {
        compose.onNodeWithContentDescription("Ustawienia").performClick()
        compose.onNodeWithContentDescription("Add playlist").performClick()
        click("Xtream Codes")
        type("Host (np. http://serwer:8080)", server.base())
        type("Użytkownik", "demo")
        // A wrong password makes loading fail, and the screen shows text containing Błąd
        // ładowania; the same list is then edited with the right password.
        type("Hasło", "zle")
        click("Zapisz")
        waitFor("Błąd ładowania", substring = true)

        compose.onNodeWithContentDescription("Ustawienia").performClick()
        click("Edytuj")
        type("Hasło", "secret")
        click("Zapisz")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("▶ Mecz Dnia") // the guide from xmltv.php
        text("Informacje").assertExists()
        text("Inne").assertExists() // Muzyka Nonstop's category is unknown
    }
}

class PlaylistManagementTest : AppTest() {
    override fun savedState() = AppState(
        playlists = listOf(
            Playlist("a", "Lista A", PlaylistConfig(m3uUrl = "${server.base()}/lista.m3u")),
            Playlist("b", "Lista B", PlaylistConfig(SourceMode.XTREAM, xtreamHost = server.base(), xtreamUser = "demo", xtreamPass = "secret")),
            Playlist("c", "Lista C", PlaylistConfig(m3uContent = "#EXTM3U\n#EXTINF:-1,Tylko C\nhttp://127.0.0.1:9/c\n")),
        ),
        activeId = "a",
    )

    @Test
    fun activeEditMoveDeleteTitleMenuAndRefresh() {
        waitFor("Wiadomości 24")
        // the title menu switches the active list
        click("Lista A ▾")
        click("Lista C")
        waitFor("Tylko C")

        compose.onNodeWithContentDescription("Ustawienia").performClick()
        click("Lista B") // a tap makes the list active
        compose.onAllNodesWithText("Edytuj")[0].performClick()
        type("Nazwa listy", "Pierwsza")
        click("Zapisz")
        // Rows are picked by index. Edytuj[0] renamed the first row, Lista A, to Pierwsza; ▼[0]
        // moves it below Lista B; and Usuń[2] removes the third row, Lista C. That is why Lista B
        // ends up above Pierwsza.
        compose.onAllNodesWithText("▼")[0].performClick()
        compose.onAllNodesWithText("Usuń")[2].performClick()
        text("Lista C").assertDoesNotExist()
        assertTrue(top("Lista B") < top("Pierwsza"))

        compose.onNodeWithContentDescription("Back").performClick()
        // The tap on Lista B made it the active list, so the title shows it once the settings are
        // left.
        waitFor("Lista B ▾")
        waitFor("Mecz Dnia", substring = true)
        // The count is taken before the tap, so the wait passes only on a get_live_streams request
        // made after Odśwież.
        val before = server.requests().count { it.contains("get_live_streams") }
        compose.onNodeWithContentDescription("Odśwież").performClick()
        compose.waitUntil(15_000) { server.requests().count { it.contains("get_live_streams") } > before }
    }
}
