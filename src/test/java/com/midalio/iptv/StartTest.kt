/*
 * Without AppTest there is no saved state and no server, so the first launch of a fresh install
 * must show the prompt to add a list and the settings entry.
 */
package com.midalio.iptv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun withNoPlaylistTheListAsksForOneAndOffersSettings() {
        compose.onNodeWithText("Dodaj listę kanałów w ustawieniach.").assertExists()
        compose.onNodeWithText("Ustawienia").assertExists()
    }
}
