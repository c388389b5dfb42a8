/*
 * Keeps the app's settings in a single StateFlow and mirrors each change into a private
 * SharedPreferences file, so observers and storage hold the same values. Until init runs, state
 * holds AppSettings defaults and update changes memory only. read rebuilds a whole AppSettings
 * from stored entries with a fallback per field, while write stores every field under the matching
 * key, so a new field needs a key, a read entry and a write entry together.
 */
package ee.alnoria.obdlogger.settings

import android.content.Context
import android.content.SharedPreferences
import ee.alnoria.obdlogger.units.DistanceUnit
import ee.alnoria.obdlogger.units.EconomyUnit
import ee.alnoria.obdlogger.units.PressureUnit
import ee.alnoria.obdlogger.units.SpeedUnit
import ee.alnoria.obdlogger.units.TempUnit
import ee.alnoria.obdlogger.units.UnitSystem
import ee.alnoria.obdlogger.units.Units
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared-preferences persistence for [AppSettings]: a single file, written
 * on every change via [update]. Loaded once with [init], then read/observed
 * via [state].
 */
object SettingsStore {
    /**
     * Assigned only by init; the isInitialized checks let update run before init without throwing.
     */
    private lateinit var prefs: SharedPreferences

    private val _state = MutableStateFlow(AppSettings())
    val state: StateFlow<AppSettings> = _state

    /**
     * Snapshot for callers that need the latest value without collecting the flow.
     */
    val current: AppSettings get() = _state.value

    fun init(context: Context) {
        // Later calls return at once, so the stored file is read only the first time; any updates
        // made before that first call are replaced by the stored values on the next line.
        if (::prefs.isInitialized) return
        // Keeps the application context rather than the caller's, since this object lives for the
        // whole process.
        prefs = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
        _state.value = read()
    }

    fun update(block: (AppSettings) -> AppSettings) {
        // The block gets the current value and must return the complete next state, since the
        // result replaces it whole.
        val next = block(_state.value)
        _state.value = next
        // Before init the change is kept only in memory and is not persisted.
        if (::prefs.isInitialized) write(next)
    }

    private fun read(): AppSettings {
        val d = AppSettings()
        // Each field falls back on its own when its entry is missing or unparseable. For example,
        // a stored secondary value of "a,,b" reads as [a, b], and an empty string reads as an
        // empty list rather than the defaults. The unit enums fall back to fixed values here
        // instead of the defaults in d.
        return AppSettings(
            heroKey = prefs.getString(KEY_HERO, d.heroKey) ?: d.heroKey,
            heroStyle = enumOrNull<GaugeStyle>(prefs.getString(KEY_HERO_STYLE, null)) ?: d.heroStyle,
            heroMin = prefs.getString(KEY_HERO_MIN, null)?.toDoubleOrNull(),
            heroMax = prefs.getString(KEY_HERO_MAX, null)?.toDoubleOrNull(),
            secondaryKeys = prefs.getString(KEY_SECONDARY, null)?.split(",")?.filter { it.isNotBlank() }
                ?: d.secondaryKeys,
            units = Units(
                enumOrNull<UnitSystem>(prefs.getString(KEY_UNIT_SYSTEM, null)) ?: UnitSystem.METRIC,
                enumOrNull<SpeedUnit>(prefs.getString(KEY_SPEED, null)) ?: SpeedUnit.KMH,
                enumOrNull<TempUnit>(prefs.getString(KEY_TEMP, null)) ?: TempUnit.CELSIUS,
                enumOrNull<PressureUnit>(prefs.getString(KEY_PRESSURE, null)) ?: PressureUnit.KPA,
                enumOrNull<DistanceUnit>(prefs.getString(KEY_DISTANCE, null)) ?: DistanceUnit.KM,
                enumOrNull<EconomyUnit>(prefs.getString(KEY_ECONOMY, null)) ?: EconomyUnit.L_100KM,
            ),
            keepScreenOn = prefs.getBoolean(KEY_KEEP_ON, d.keepScreenOn),
            mirrorHud = prefs.getBoolean(KEY_MIRROR, d.mirrorHud),
            alerts = prefs.getString(KEY_ALERTS, null)?.split(";")?.mapNotNull { AlertRule.decode(it) }
                ?: AlertRule.defaults(),
            alertsEnabled = prefs.getBoolean(KEY_ALERTS_ON, d.alertsEnabled),
            performanceTimersEnabled = prefs.getBoolean(KEY_PERF, d.performanceTimersEnabled),
            adapterSleepEnabled = prefs.getBoolean(KEY_SLEEP, d.adapterSleepEnabled),
            autoStartEnabled = prefs.getBoolean(KEY_AUTOSTART, d.autoStartEnabled),
            armedAdapter = prefs.getString(KEY_ARMED, null),
            lastProtocol = prefs.getString(KEY_PROTOCOL, null),
            recordingDetailsExpanded = prefs.getBoolean(KEY_DETAILS, d.recordingDetailsExpanded),
        )
    }

    private fun write(s: AppSettings) {
        // All fields go into one editor. apply() updates the in-memory preferences at once and
        // writes to disk in the background.
        prefs.edit().apply {
            putString(KEY_HERO, s.heroKey)
            putString(KEY_HERO_STYLE, s.heroStyle.name)
            putString(KEY_HERO_MIN, s.heroMin?.toString())
            putString(KEY_HERO_MAX, s.heroMax?.toString())
            putString(KEY_SECONDARY, s.secondaryKeys.joinToString(","))
            putString(KEY_UNIT_SYSTEM, s.units.system.name)
            putString(KEY_SPEED, s.units.speed.name)
            putString(KEY_TEMP, s.units.temperature.name)
            putString(KEY_PRESSURE, s.units.pressure.name)
            putString(KEY_DISTANCE, s.units.distance.name)
            putString(KEY_ECONOMY, s.units.economy.name)
            putBoolean(KEY_KEEP_ON, s.keepScreenOn)
            putBoolean(KEY_MIRROR, s.mirrorHud)
            // Alerts are joined with ";" and secondary keys with ","; read splits on the same
            // characters, so encoded values must not contain them.
            putString(KEY_ALERTS, s.alerts.joinToString(";") { it.encode() })
            putBoolean(KEY_ALERTS_ON, s.alertsEnabled)
            putBoolean(KEY_PERF, s.performanceTimersEnabled)
            putBoolean(KEY_SLEEP, s.adapterSleepEnabled)
            putBoolean(KEY_AUTOSTART, s.autoStartEnabled)
            putString(KEY_ARMED, s.armedAdapter)
            putString(KEY_PROTOCOL, s.lastProtocol)
            putBoolean(KEY_DETAILS, s.recordingDetailsExpanded)
        }.apply()
    }

    /**
     * Turns a missing or unknown enum name into null so the caller's default is used; runCatching
     * absorbs the exception that enumValueOf throws on a bad name.
     */
    private inline fun <reified T : Enum<T>> enumOrNull(name: String?): T? =
        name?.let { runCatching { enumValueOf<T>(it) }.getOrNull() }

    /**
     * These strings are the stored key names; renaming one makes existing stored values read back
     * as their defaults.
     */
    private const val KEY_HERO = "hero"
    private const val KEY_HERO_STYLE = "hero_style"
    private const val KEY_HERO_MIN = "hero_min"
    private const val KEY_HERO_MAX = "hero_max"
    private const val KEY_SECONDARY = "secondary"
    private const val KEY_UNIT_SYSTEM = "unit_system"
    private const val KEY_SPEED = "unit_speed"
    private const val KEY_TEMP = "unit_temp"
    private const val KEY_PRESSURE = "unit_pressure"
    private const val KEY_DISTANCE = "unit_distance"
    private const val KEY_ECONOMY = "unit_economy"
    private const val KEY_KEEP_ON = "keep_screen_on"
    private const val KEY_MIRROR = "mirror_hud"
    private const val KEY_ALERTS = "alerts"
    private const val KEY_ALERTS_ON = "alerts_on"
    private const val KEY_PERF = "perf_timers"
    private const val KEY_SLEEP = "adapter_sleep"
    private const val KEY_AUTOSTART = "auto_start"
    private const val KEY_ARMED = "armed_adapter"
    private const val KEY_PROTOCOL = "last_protocol"
    private const val KEY_DETAILS = "recording_details"
}
