/*
 * Holds the editable relay URL list in a StateFlow, starting from RelayPool.DEFAULT_RELAYS and
 * saved to plain SharedPreferences as one comma-joined string. init reads that string once; add,
 * remove and resetToDefaults change the flow and then persist. Edits made before init change the
 * flow but are not saved.
 */
package ee.alnoria.obdlogger.nostr

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The list of relays this device publishes to.
 *
 * Seeded with [RelayPool.DEFAULT_RELAYS], then editable.
 */
object RelayStore {

    private const val KEY = "urls"

    private val _relays = MutableStateFlow(RelayPool.DEFAULT_RELAYS)
    val relays: StateFlow<List<String>> = _relays

    /** The current list. */
    val current: List<String> get() = _relays.value

    private var prefs: SharedPreferences? = null

    /** Call once on app create. */
    fun init(context: Context) {
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("relays", Context.MODE_PRIVATE)
        prefs = p
        // Blank entries are dropped, and a saved list with no entries keeps the defaults instead
        // of leaving no relays.
        p.getString(KEY, null)?.split(",")?.filter { it.isNotBlank() }
            ?.takeIf { it.isNotEmpty() }
            ?.let { _relays.value = it }
    }

    /**
     * Add a relay. Returns true if it was added, false if it was blank or
     * already present.
     */
    fun add(url: String): Boolean {
        val clean = url.trim().removeSuffix("/")
        if (clean.isBlank()) return false
        // A bare host is assumed to be wss://; ws:// must be typed explicitly.
        val normalised = if (clean.startsWith("wss://") || clean.startsWith("ws://")) clean
        else "wss://$clean"

        if (normalised in _relays.value) return false
        _relays.value = _relays.value + normalised
        persist()
        return true
    }

    fun remove(url: String) {
        // Matches exactly, with no normalising, so the URL must be passed as it appears in the
        // list.
        _relays.value = _relays.value.filterNot { it == url }
        persist()
    }

    fun resetToDefaults() {
        _relays.value = RelayPool.DEFAULT_RELAYS
        persist()
    }

    private fun persist() {
        val p = prefs ?: return
        // One comma-joined string, which init splits back apart.
        p.edit().putString(KEY, _relays.value.joinToString(",")).apply()
    }
}
