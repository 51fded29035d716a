/*
 * Holds the app's persisted settings and playlists in one AppState flow and keeps the channel
 * list, EPG and filter choices of the active playlist in memory. Every state change goes through
 * setState, which publishes at once and writes to Storage after a short debounce. reload() fetches
 * channels on the IO dispatcher and then loads the EPG in the same job, so channels appear first.
 * Screens read the flows and call the derived getters such as visibleChannels and channelLogo.
 * They learn about EPG changes only through the epgReady counter. Backups go out as the exported
 * JSON, either locally or by HTTP to backupUrl under a user code.
 */
package com.midalio.iptv.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.midalio.iptv.data.AppState
import com.midalio.iptv.data.Channel
import com.midalio.iptv.data.Engine
import com.midalio.iptv.data.EpgParser
import com.midalio.iptv.data.EpgProgramme
import com.midalio.iptv.data.ListFilter
import com.midalio.iptv.data.NowNext
import com.midalio.iptv.data.Playlist
import com.midalio.iptv.data.PlaylistConfig
import com.midalio.iptv.data.Repository
import com.midalio.iptv.data.Skin
import com.midalio.iptv.data.SourceMode
import com.midalio.iptv.data.Storage
import com.midalio.iptv.data.VlcDecode
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Created with the Application so Storage gets app context; the init block starts a load at once,
 * so channels start arriving before any screen collects.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val storage = Storage(app)
    private val repo = Repository()

    /**
     * Loaded synchronously, so the reload() in init already sees the persisted playlists and
     * activeId.
     */
    private val _state = MutableStateFlow(storage.load())
    val state: StateFlow<AppState> = _state.asStateFlow()

    private val _channels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _filter = MutableStateFlow(ListFilter.ALL)
    val filter: StateFlow<ListFilter> = _filter.asStateFlow()

    private val _group = MutableStateFlow<String?>(null)
    val group: StateFlow<String?> = _group.asStateFlow()

    private val _browseCategory = MutableStateFlow<String?>(null)
    /** Null = bez filtra; "FAV" = ulubione; nazwa = grupa kanałów. */
    val browseCategory: StateFlow<String?> = _browseCategory.asStateFlow()
    /**
     * Does not reload; visibleChannels reads the category on its next call.
     */
    fun setBrowseCategory(c: String?) { _browseCategory.value = c }

    /** EPG aktywnej listy (ładowany po kanałach; logo + now/next). */
    private var epg: EpgParser.EpgData? = null
    /**
     * A plain var, not a flow, so changes to it are announced only by bumping epgReady.
     */
    val epgLoaded: Boolean get() = epg != null
    /**
     * Only changes matter, not the value: e.g. 0 becomes 1 when reload clears the EPG and 2 when
     * the new EPG arrives, and each change makes collectors redraw logos and now/next.
     */
    private val _epgReady = MutableStateFlow(0)
    val epgReady: StateFlow<Int> = _epgReady.asStateFlow()

    /**
     * Kept so a new reload can cancel a load still in flight; saveJob serves the save debounce in
     * setState.
     */
    private var loadJob: Job? = null
    private var saveJob: Job? = null

    init {
        reload()
    }

    /**
     * Falls back to the first playlist when activeId matches none, e.g. "" after deleting the
     * active list; null only when no playlists exist.
     */
    fun active(): Playlist? {
        val s = _state.value
        return s.playlists.firstOrNull { it.id == s.activeId } ?: s.playlists.firstOrNull()
    }

    fun playlists(): List<Playlist> = _state.value.playlists

    fun activeName(): String = active()?.name ?: "Brak listy"

    // ---------------- loading ----------------

    private fun hasSource(c: PlaylistConfig): Boolean =
        c.mode == SourceMode.M3U && (c.m3uUrl.isNotBlank() || c.m3uContent.isNotBlank()) ||
            c.mode == SourceMode.XTREAM && c.xtreamHost.isNotBlank()

    /**
     * Clears the channels and shows an error when there is nothing to load; otherwise cancels the
     * old job and starts a new one.
     */
    fun reload() {
        val p = active()
        if (p == null || !hasSource(p.config)) {
            // A load still running for the old source must not fill the list afterwards.
            loadJob?.cancel(); _loading.value = false
            _channels.value = emptyList(); epg = null
            _error.value = if (p == null) "Dodaj listę kanałów w ustawieniach." else "Uzupełnij dane źródła."
            return
        }
        loadJob?.cancel()
        _loading.value = true; _error.value = null; _group.value = null
        // Dropping the old EPG makes logos and now/next fall back to list data until the new EPG
        // is in.
        epg = null; _epgReady.value++
        loadJob = viewModelScope.launch {
            val res = withContext(Dispatchers.IO) { repo.loadChannels(p.config) }
            _channels.value = res.channels
            _error.value = res.error
            _loading.value = false
            // The playlist's own EPG URL wins; defaultEpgUrl is used only when that is blank.
            val epgUrl = res.epgUrl.ifBlank { _state.value.defaultEpgUrl }
            // EPG w tle — kanały już widoczne, a logo dojdzie „w locie”.
            if (epgUrl.isNotBlank() && res.channels.isNotEmpty()) {
                // A null result leaves epg unset and epgReady unchanged.
                val e = withContext(Dispatchers.IO) { repo.loadEpg(epgUrl) }
                if (e != null) { epg = e; _epgReady.value++ }
            }
        }
    }

    /**
     * Re-fetches the playlist only to learn its EPG URL; the channel list is not replaced, and
     * this job is not kept in loadJob.
     */
    fun refreshEpg() {
        val p = active() ?: return
        viewModelScope.launch {
            val url = withContext(Dispatchers.IO) { repo.loadChannels(p.config).epgUrl }
                .ifBlank { _state.value.defaultEpgUrl }
            if (url.isBlank()) return@launch
            val e = withContext(Dispatchers.IO) { repo.loadEpg(url) }
            if (e != null) { epg = e; _epgReady.value++ }
        }
    }

    /** Logo z EPG (nieblokujące; dostępne po załadowaniu EPG). */
    fun epgLogo(channel: Channel): String? {
        // Null until an EPG has loaded for the current playlist.
        val e = epg ?: return null
        return EpgParser.iconFor(e, channel)
    }

    /** Logo do wyświetlenia: z listy, z EPG, albo ze [logoBaseUrl]/<slug>.png. */
    fun channelLogo(channel: Channel): String? {
        // The order is playlist logo, then EPG icon, then a URL built from logoBaseUrl.
        if (channel.logo.isNotEmpty()) return channel.logo
        epgLogo(channel)?.let { if (it.isNotEmpty()) return it }
        val base = _state.value.logoBaseUrl
        if (base.isBlank()) return null
        // Example: "TVP 1 HD" gives "tvp1hd", and with base "logos/" the result is
        // "logos/tvp1hd.png"; letters outside a-z, such as ł, are dropped, and a name of only such
        // letters gives null.
        val slug = channel.name.lowercase().replace(Regex("[^a-z0-9]"), "")
        if (slug.isEmpty()) return null
        return "${base.trimEnd('/')}/$slug.png"
    }

    fun setDefaultEpg(url: String) {
        // A reload is needed because the EPG is fetched only inside reload's job.
        setState(_state.value.copy(defaultEpgUrl = url.trim()))
        reload()
    }

    fun setLogoBase(url: String) {
        setState(_state.value.copy(logoBaseUrl = url.trim()))
        // No reload is needed, since channelLogo reads logoBaseUrl on every call.
        _epgReady.value++ // wymusza przerysowanie logo
    }

    // ---------------- export/import ----------------

    fun exportJson(): String = storage.encode(_state.value)

    /**
     * A failed decode leaves the state untouched; a good one replaces all of it, settings and
     * backupUrl included, then reloads.
     */
    fun importJson(text: String): Boolean {
        val s = storage.decode(text) ?: return false
        setState(s)
        reload()
        return true
    }

    /** Zapisuje bieżący backup na serwerze pod [code]. cb(ok, komunikat). */
    fun cloudExport(code: String, cb: (Boolean, String) -> Unit) {
        val c = code.trim()
        // The code is checked after trimming, so four spaces are rejected before any network call.
        if (c.length < 4) { cb(false, "Podaj kod (min. 4 znaki)."); return }
        // Serialized before the coroutine starts, so the upload is the state at the time of the
        // call.
        val payload = exportJson()
        viewModelScope.launch {
            val res = withContext(Dispatchers.IO) { httpSend(c, payload) }
            // The callback runs back on the scope's dispatcher once the IO call returns.
            cb(res.first, res.second)
        }
    }

    /** Pobiera backup z serwera dla [code] i importuje. cb(ok, komunikat). */
    fun cloudImport(code: String, cb: (Boolean, String) -> Unit) {
        val c = code.trim()
        if (c.length < 4) { cb(false, "Podaj kod (min. 4 znaki)."); return }
        viewModelScope.launch {
            val res = withContext(Dispatchers.IO) { httpFetch(c) }
            if (!res.first) { cb(false, res.second); return@launch }
            // The fetched body is treated as exported JSON; importJson also reloads.
            val ok = importJson(res.second)
            cb(ok, if (ok) "Przywrócono listy z serwera." else "Serwer zwrócił nieprawidłowy plik.")
        }
    }

    private fun httpSend(code: String, body: String): Pair<Boolean, String> = try {
        // The code is URL-encoded and sent as the code query parameter appended to backupUrl.
        val url = URL("${_state.value.backupUrl}?code=" + URLEncoder.encode(code, "UTF-8"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        // Reading responseCode sends the request and waits for the status; any 2xx counts as
        // success.
        val kod = conn.responseCode
        conn.disconnect()
        if (kod in 200..299) Pair(true, "Wysłano kopię na serwer (kod: $code).")
        else Pair(false, "Serwer odrzucił zapis (HTTP $kod).")
    } catch (e: Exception) {
        // Every exception, from URL parsing to I/O, becomes a false result with its message.
        Pair(false, "Błąd sieci: ${e.message}")
    }

    private fun httpFetch(code: String): Pair<Boolean, String> = try {
        val url = URL("${_state.value.backupUrl}?code=" + URLEncoder.encode(code, "UTF-8"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 15000; readTimeout = 20000
        }
        val kod = conn.responseCode
        // A non-2xx status returns without reading the body; a 2xx body is read fully as UTF-8 and
        // passed back as the second value.
        if (kod !in 200..299) { conn.disconnect(); Pair(false, "Brak kopii na serwerze (HTTP $kod).") }
        else { val t = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }; conn.disconnect(); Pair(true, t) }
    } catch (e: Exception) {
        Pair(false, "Błąd sieci: ${e.message}")
    }

    // ---------------- playlists ----------------

    fun addPlaylist(name: String, config: PlaylistConfig) {
        // A blank name gets a default; the new list becomes active at once and is loaded.
        val p = Playlist(id = "pl_" + UUID.randomUUID(), name = name.trim().ifEmpty { "Nowa lista" }, config = config)
        setState(_state.value.copy(playlists = _state.value.playlists + p, activeId = p.id))
        reload()
    }

    fun updatePlaylist(id: String, name: String, config: PlaylistConfig) {
        val lists = _state.value.playlists.map {
            // A blank name keeps the old one.
            if (it.id == id) it.copy(name = name.trim().ifEmpty { it.name }, config = config) else it
        }
        setState(_state.value.copy(playlists = lists))
        // Only edits to the active list need a reload; others are just saved.
        if (active()?.id == id) reload()
    }

    fun deletePlaylist(id: String) {
        val s = _state.value
        val lists = s.playlists.filterNot { it.id == id }
        var activeId = s.activeId
        // When the active list is deleted, the first remaining list becomes active, or "" when
        // none remain.
        if (activeId == id) activeId = lists.firstOrNull()?.id ?: ""
        setState(s.copy(playlists = lists, activeId = activeId))
        reload()
    }

    fun setActivePlaylist(id: String) {
        // Same id returns early, so filter and category are kept; switching resets them, and
        // reload resets the group.
        if (_state.value.activeId == id) return
        setState(_state.value.copy(activeId = id))
        _filter.value = ListFilter.ALL
        _browseCategory.value = null
        reload()
    }

    // ---------------- filters ----------------

    fun setFilter(f: ListFilter) { _filter.value = f }
    fun setGroup(g: String?) { _group.value = g }

    // ---------------- favorites ----------------

    fun toggleFavorite(channelId: String) = updateActive { p ->
        val favs = p.favorites.toMutableList()
        // A new favorite is appended, so it becomes last in the favorites order.
        if (favs.contains(channelId)) favs.remove(channelId) else favs.add(channelId)
        p.copy(favorites = favs)
    }

    fun moveFavorite(channelId: String, up: Boolean) = updateActive { p ->
        val favs = p.favorites.toMutableList()
        val i = favs.indexOf(channelId)
        // Unknown ids and moves past either end return the playlist unchanged; e.g. [a,b,c] with b
        // moved up becomes [b,a,c].
        if (i < 0) return@updateActive p
        val j = if (up) i - 1 else i + 1
        if (j < 0 || j >= favs.size) return@updateActive p
        val tmp = favs[i]; favs[i] = favs[j]; favs[j] = tmp
        p.copy(favorites = favs)
    }

    fun favoritesOrdered(): List<Channel> {
        val p = active() ?: return emptyList()
        // Keeps the favorites order and skips ids not in the loaded channels; those ids stay
        // stored.
        val byId = _channels.value.associateBy { it.id }
        return p.favorites.mapNotNull { byId[it] }
    }

    /** Ulubione dla grupy: czy wszystkie kanały grupy są w ulubionych. */
    fun isGroupFavorite(group: String): Boolean {
        val p = active() ?: return false
        val ids = _channels.value.filter { it.group == group }.map { it.id }
        // An empty or unknown group never counts as a favorite.
        if (ids.isEmpty()) return false
        return ids.all { it in p.favorites }
    }

    /** Ulubione całej grupy. */
    fun toggleFavoriteGroup(group: String) {
        val ids = _channels.value.filter { it.group == group }.map { it.id }
        if (ids.isEmpty()) return
        updateActive { p ->
            val favs = p.favorites.toMutableList()
            // Jeśli wszystkie już są -> odznacz, inaczej -> zaznacz wszystkie.
            val allFav = ids.all { it in favs }
            // Example: group ids [x,y] with only x a favorite adds y; when both already are, both
            // are removed.
            if (allFav) favs.removeAll(ids.toSet())
            else {
                for (id in ids) if (id !in favs) favs.add(id)
            }
            p.copy(favorites = favs)
        }
    }

    fun favoritesCount(): Int = active()?.favorites?.size ?: 0

    fun totalCount(): Int = _channels.value.size

    // ---------------- hidden ----------------

    fun toggleHiddenChannel(channelId: String) = updateActive { p ->
        val hc = p.hiddenChannels.toMutableSet()
        // Set.add returns false when the id is present, so one call adds or removes it.
        if (!hc.add(channelId)) hc.remove(channelId)
        p.copy(hiddenChannels = hc)
    }

    fun toggleHiddenGroup(group: String) = updateActive { p ->
        val hg = p.hiddenGroups.toMutableSet()
        if (!hg.add(group)) hg.remove(group)
        p.copy(hiddenGroups = hg)
    }

    fun setLastChannel(id: String) = setState(_state.value.copy(lastChannelId = id))

    // ---------------- derived ----------------

    fun groups(): List<String> = _channels.value.map { it.group }.distinct().sorted()

    fun groupCounts(): List<Pair<String, Int>> {
        // LinkedHashMap keeps first-seen order: channels in groups A, B, A give [(A,2), (B,1)].
        val m = LinkedHashMap<String, Int>()
        for (c in _channels.value) m[c.group] = (m[c.group] ?: 0) + 1
        return m.toList()
    }

    fun nowNext(channel: Channel): NowNext {
        val e = epg ?: return NowNext()
        // Passes the current time in epoch seconds.
        return EpgParser.nowNext(e, channel, System.currentTimeMillis() / 1000)
    }

    /** Programy z EPG dla kanału, dopasowane po tvg-id, epgChannelId lub nazwie. */
    fun programmes(channel: Channel): List<EpgProgramme> {
        // Brak EPG -> pusta lista.
        val e = epg ?: return emptyList()
        // The set keeps insertion order, so tvg-id is tried before epgChannelId and the name, and
        // keys that normalize alike are tried once.
        val ids = buildSet {
            if (channel.tvgId.isNotEmpty()) add(EpgParser.normalize(channel.tvgId))
            if (channel.epgChannelId.isNotEmpty()) add(EpgParser.normalize(channel.epgChannelId))
            add(EpgParser.normalize(channel.name))
        }
        for (k in ids) {
            val list = e.byChannelKey[k]
            // The first non-empty list wins; empty ones fall through to the next key.
            if (!list.isNullOrEmpty()) return list
        }
        return emptyList()
    }

    /** Kanały wg filtra (wszystkie nieukryte / ulubione / ukryte) i kategorii, zawężone do grupy. */
    fun visibleChannels(): List<Channel> {
        val p = active() ?: return emptyList()
        val all = _channels.value

        // FAVORITES returns early, skipping the group narrowing; ALL without a category hides
        // hidden channels and groups; "FAV" follows favorites order without hiding; a named
        // category hides only hidden channels.
        val list = when (_filter.value) {
            ListFilter.FAVORITES -> return favoritesOrdered()
            ListFilter.HIDDEN -> all.filter { isHidden(it) }
            ListFilter.ALL -> when (val cat = _browseCategory.value) {
                null -> all.filter { !p.hiddenChannels.contains(it.id) && !p.hiddenGroups.contains(it.group) }
                "FAV" -> p.favorites.mapNotNull { id -> all.firstOrNull { it.id == id } }
                else -> all.filter { it.group == cat && !p.hiddenChannels.contains(it.id) }
            }
        }
        // Narrowed to the selected group when one is set.
        val g = _group.value ?: return list
        return list.filter { it.group == g }
    }

    fun isFavorite(id: String): Boolean = active()?.favorites?.contains(id) == true
    fun isHidden(c: Channel): Boolean = active()?.let { it.hiddenChannels.contains(c.id) || it.hiddenGroups.contains(c.group) } ?: false

    fun resolveStartChannel(): Channel? {
        val list = visibleChannels()
        val last = _state.value.lastChannelId
        // Last channel if still visible, else the first visible one, else the first loaded channel
        // even if hidden.
        return list.firstOrNull { it.id == last } ?: list.firstOrNull() ?: _channels.value.firstOrNull()
    }

    // ---------------- settings ----------------

    fun engine(): Engine = _state.value.engine
    fun setEngine(e: Engine) = setState(_state.value.copy(engine = e))
    fun vlcDecoding(): VlcDecode = _state.value.vlcDecoding
    fun setVlcDecoding(d: VlcDecode) = setState(_state.value.copy(vlcDecoding = d))
    fun skin(): Skin = _state.value.skin
    fun setSkin(s: Skin) = setState(_state.value.copy(skin = s))
    fun cloudCode(): String = _state.value.cloudCode
    fun setCloudCode(s: String) = setState(_state.value.copy(cloudCode = s.trim()))

    /**
     * dir is added to the index, so -1 and 1 swap with a neighbour; moves outside the list are
     * ignored.
     */
    fun movePlaylist(id: String, dir: Int) {
        val lists = _state.value.playlists.toMutableList()
        val i = lists.indexOfFirst { it.id == id }
        if (i < 0) return
        val j = i + dir
        if (j < 0 || j >= lists.size) return
        val tmp = lists[i]; lists[i] = lists[j]; lists[j] = tmp
        setState(_state.value.copy(playlists = lists))
    }

    // ---------------- internals ----------------

    private fun updateActive(block: (Playlist) -> Playlist) {
        val s = _state.value
        val p = active() ?: return
        val lists = s.playlists.map { if (it.id == p.id) block(it) else it }
        setState(s.copy(playlists = lists))
    }

    private fun setState(newState: AppState) {
        // Publishes at once but saves after 400 ms; each new call cancels the pending save, so
        // rapid edits write only the latest state.
        _state.value = newState
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(400)
            withContext(Dispatchers.IO) { storage.save(newState) }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Saves synchronously because a pending debounced save is cancelled along with
        // viewModelScope; errors are ignored.
        try { storage.save(_state.value) } catch (_: Exception) {}
    }
}
