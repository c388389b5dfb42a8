/*
 * Keeps the vehicle profile list and the active profile in two state flows. It loads them once
 * from private shared preferences in init and writes them back after each change. Every mutator
 * updates the flows first and then calls persist, which stores all profiles as one
 * semicolon-joined string along with the active id. Until init has run, changes live only in
 * memory.
 */
package ee.alnoria.obdlogger.vehicle

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Persists vehicle profiles + which one is active; auto-matches by VIN. */
object VehicleStore {

    private const val KEY_ALL = "profiles"
    private const val KEY_ACTIVE = "active"

    private lateinit var prefs: SharedPreferences

    private val _profiles = MutableStateFlow<List<VehicleProfile>>(emptyList())
    val profiles: StateFlow<List<VehicleProfile>> = _profiles

    private val _active = MutableStateFlow<VehicleProfile?>(null)
    val active: StateFlow<VehicleProfile?> = _active

    val current: VehicleProfile? get() = _active.value

    fun init(context: Context) {
        // Repeated calls are ignored, so the first context wins and the flows are loaded only
        // once.
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences("vehicles", Context.MODE_PRIVATE)
        // Entries that decode to null are dropped, and a missing key gives an empty list.
        _profiles.value = prefs.getString(KEY_ALL, null)
            ?.split(";")
            ?.mapNotNull { VehicleProfile.decode(it) }
            ?: emptyList()
        val activeId = prefs.getString(KEY_ACTIVE, null)
        // The stored active value is matched by id, then by VIN, and otherwise the first profile
        // is used, or null when there are none.
        _active.value = _profiles.value.firstOrNull { it.id == activeId }
            ?: _profiles.value.firstOrNull { it.vin == activeId }
            ?: _profiles.value.firstOrNull()
    }

    /** VIN seen on vehicle: adopt its matching profile, the active or only profile if it has no VIN, or create one. */
    fun onVinSeen(vin: String) {
        // Blank VINs change nothing.
        if (vin.isBlank()) return
        val match = _profiles.value.firstOrNull { it.vin == vin }
        if (match != null) { setActive(match); return }
        // first connect with no vin set yet: attach this VIN to the active/only profile
        val unlabeled = _active.value?.takeIf { it.vin.isBlank() }
            ?: _profiles.value.singleOrNull()?.takeIf { it.vin.isBlank() }
        if (unlabeled != null) {
            val tagged = unlabeled.copy(vin = vin)
            save(tagged)
            // Looks the profile up again after save so that the active value is the instance held
            // in the list.
            setActive(_profiles.value.first { it.id == tagged.id })
            return
        }
        // otherwise it's a new car: create & activate it
        val created = VehicleProfile(vin = vin)
        _profiles.value = _profiles.value + created
        setActive(created)
        persist()
    }

    fun add(): VehicleProfile {
        val v = VehicleProfile()
        _profiles.value = _profiles.value + v
        setActive(v)
        persist()
        return v
    }

    fun save(profile: VehicleProfile) {
        // An existing id is replaced in place and keeps its position, while an unknown id is
        // appended.
        _profiles.value = if (_profiles.value.any { it.id == profile.id })
            _profiles.value.map { if (it.id == profile.id) profile else it }
        else _profiles.value + profile
        // Keeps the active flow in step when the edited profile is the active one.
        if (_active.value?.id == profile.id) _active.value = profile
        persist()
    }

    fun setActive(profile: VehicleProfile?) {
        _active.value = profile
        // Writes only the active id, not the profile list; persist writes both.
        if (::prefs.isInitialized) prefs.edit().putString(KEY_ACTIVE, profile?.id).apply()
    }

    fun delete(profile: VehicleProfile) {
        _profiles.value = _profiles.value.filterNot { it.id == profile.id }
        // Deleting the active profile makes the first remaining one active, or null when the list
        // is empty.
        if (_active.value?.id == profile.id) setActive(_profiles.value.firstOrNull())
        persist()
    }

    private fun persist() {
        if (!::prefs.isInitialized) return
        prefs.edit()
            .putString(KEY_ALL, _profiles.value.joinToString(";") { it.encode() })
            .putString(KEY_ACTIVE, _active.value?.id)
            .apply()
    }
}
