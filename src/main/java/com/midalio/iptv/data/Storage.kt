package com.midalio.iptv.data

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

/** Trzyma cały stan aplikacji jako pojedynczy plik JSON w pamięci wewnętrznej. */
class Storage(context: Context) {
    private val file = File(context.filesDir, "midalio_iptv_state.json")
    private val json = Json {
        // Unknown keys are ignored, so state files with extra fields still load.
        ignoreUnknownKeys = true
        prettyPrint = true
        // Defaults are written out too, so every field appears in the file.
        encodeDefaults = true
    }

    fun load(): AppState {
        return try {
            if (file.exists()) json.decodeFromString(AppState.serializer(), file.readText())
            else AppState()
        } catch (e: Exception) {
            // A missing or undecodable file gives fresh default state instead of an error; an
            // undecodable one is kept aside first, so the next save does not destroy it.
            runCatching { file.copyTo(File(file.path + ".bad"), overwrite = true) }
            AppState()
        }
    }

    fun save(state: AppState) {
        try {
            // Written beside the file and renamed over it, so an interrupted write leaves the old file.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.encodeToString(AppState.serializer(), state))
            tmp.renameTo(file)
        } catch (_: Exception) {
            // Błąd zapisu jest pomijany.
        }
    }

    fun encode(state: AppState): String = json.encodeToString(AppState.serializer(), state)

    /**
     * Returns null instead of throwing when the text does not decode.
     */
    fun decode(text: String): AppState? = try {
        json.decodeFromString(AppState.serializer(), text)
    } catch (e: Exception) {
        null
    }
}
