package com.midalio.iptv

import org.junit.Test

class PlaylistTest : AppTest() {
    @Test
    fun m3uByUrlShowsChannelsGroupsAndLogos() {
        addM3u("Moja lista", "${server.base()}/lista.m3u")
        waitFor("Wiadomości 24")
        text("Sport").assertExists()
        text("Inne").assertExists()
        compose.waitUntil(15_000) { server.requests().any { it.startsWith("GET /logos/wiadomosci24.png") } }
    }
}
