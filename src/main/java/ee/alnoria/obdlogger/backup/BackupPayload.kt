/*
 * Turns the app's settings, vehicle profiles, drive summaries and fault reports into one JSON
 * string and reads such a string back. build writes a header (format version, app tag, app
 * version, creation time) followed by one section per kind of data. parse checks the app tag and
 * version before decoding any section, and treats a missing section as empty. settingsToJson and
 * settingsFromJson use the same keys, and on read any absent or unreadable value falls back to a
 * default AppSettings. Drive summaries are written with doubles rounded to three decimals but come
 * back from parse as raw JSON objects.
 */
package ee.alnoria.obdlogger.backup

import ee.alnoria.obdlogger.analysis.DriveStats
import ee.alnoria.obdlogger.settings.AlertRule
import ee.alnoria.obdlogger.settings.AppSettings
import ee.alnoria.obdlogger.units.DistanceUnit
import ee.alnoria.obdlogger.units.EconomyUnit
import ee.alnoria.obdlogger.units.PressureUnit
import ee.alnoria.obdlogger.units.SpeedUnit
import ee.alnoria.obdlogger.units.TempUnit
import ee.alnoria.obdlogger.units.UnitSystem
import ee.alnoria.obdlogger.units.Units
import ee.alnoria.obdlogger.vehicle.VehicleProfile

import org.json.JSONArray
import org.json.JSONObject

/**
 * The bundle a Telltale backup is made of: the settings, the vehicles, the drive summaries, and
 * fault reports, written as one plain JSON document.
 */
object BackupPayload {

    /** Backup format version written into the `v` field. */
    const val VERSION = 1

    // ── build ────────────────────────────────────────────────────────────────

    fun build(
        appVersion: String,
        createdAt: Long,
        settings: AppSettings,
        vehicles: List<VehicleProfile>,
        drives: List<DriveStats>,
        faults: List<FaultRecord>,
    ): String = JSONObject().apply {
        // The format version goes into every file so that parse can reject a format newer than
        // VERSION.
        put("v", VERSION)
        // parse requires exactly this tag and rejects any file without it.
        put("app", "obdlogger")
        put("appVersion", appVersion)
        put("createdAt", createdAt)
        put("settings", settingsToJson(settings))
        // parse turns each element back with VehicleProfile.decode and silently drops the ones it
        // returns null for.
        put("vehicles", JSONArray().apply { vehicles.forEach { put(it.encode()) } })
        put("drives", JSONArray().apply { drives.forEach { put(driveToJson(it)) } })
        put("faults", JSONArray().apply {
            // Each fault becomes an object with the keys name and text, which are the keys parse
            // reads back into FaultRecord.
            faults.forEach { put(JSONObject().put("name", it.fileName).put("text", it.text)) }
        })
    }.toString()

    // ── parse ────────────────────────────────────────────────────────────────

    /**
     * @throws IllegalArgumentException for a file that is not a Telltale backup, or is one from a
     *   newer app than this one understands.
     */
    fun parse(json: String): RestoredBackup {
        // Malformed text makes the JSONObject constructor throw before the tag or version checks
        // run.
        val o = JSONObject(json)
        require(o.optString("app") == "obdlogger") { "That is not a Telltale backup" }
        // A missing v reads as 0 and fails the range check below, as does 2 while VERSION is 1.
        val version = o.optInt("v", 0)
        require(version in 1..VERSION) { "Backup format v$version is newer than this app understands" }

        // A missing vehicles array gives an empty list rather than an error.
        val vehicles = o.optJSONArray("vehicles")?.let { a ->
            (0 until a.length()).mapNotNull { VehicleProfile.decode(a.getString(it)) }
        } ?: emptyList()

        // Drives are kept as raw JSON objects.
        val drives = o.optJSONArray("drives")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        } ?: emptyList()

        // Missing drives or faults arrays likewise give empty lists.
        val faults = o.optJSONArray("faults")?.let { a ->
            (0 until a.length()).map {
                val f = a.getJSONObject(it)
                // optString turns a missing name or text into an empty string, so a partial record
                // still restores.
                FaultRecord(f.optString("name"), f.optString("text"))
            }
        } ?: emptyList()

        // rawJson keeps the caller's original text unchanged alongside the decoded fields.
        return RestoredBackup(
            version = version,
            appVersion = o.optString("appVersion"),
            createdAt = o.optLong("createdAt"),
            settings = o.optJSONObject("settings")?.let { settingsFromJson(it) },
            vehicles = vehicles,
            drives = drives,
            faults = faults,
            rawJson = json,
        )
    }

    // ── settings ─────────────────────────────────────────────────────────────

    private fun settingsToJson(s: AppSettings): JSONObject = JSONObject().apply {
        put("heroKey", s.heroKey)
        put("heroStyle", s.heroStyle.name)
        // heroMin and heroMax are written only when non-null, and settingsFromJson uses the key's
        // presence to decide between a number and null.
        s.heroMin?.let { put("heroMin", it) }
        s.heroMax?.let { put("heroMax", it) }
        put("secondary", JSONArray().apply { s.secondaryKeys.forEach { put(it) } })
        put("units", JSONObject().apply {
            put("system", s.units.system.name)
            put("speed", s.units.speed.name)
            put("temperature", s.units.temperature.name)
            put("pressure", s.units.pressure.name)
            put("distance", s.units.distance.name)
            put("economy", s.units.economy.name)
        })
        put("keepScreenOn", s.keepScreenOn)
        put("mirrorHud", s.mirrorHud)
        put("alertsEnabled", s.alertsEnabled)
        // The keys performanceTimers and recordingDetails differ from the property names, and
        // settingsFromJson reads the same short keys, so both sides must change together.
        put("performanceTimers", s.performanceTimersEnabled)
        put("recordingDetails", s.recordingDetailsExpanded)
        put("alerts", JSONArray().apply { s.alerts.forEach { put(it.encode()) } })
    }

    /**
     * Besides the per-key defaults, an alerts array that is empty or where no entry decodes yields
     * d.alerts instead of an empty list.
     */
    private fun settingsFromJson(o: JSONObject): AppSettings {
        // Defaults first: a key missing from this file falls back to the current default.
        val d = AppSettings()
        // A missing units object takes d.units whole; a present one is rebuilt field by field
        // below.
        val u = o.optJSONObject("units")
        return AppSettings(
            heroKey = o.optString("heroKey", d.heroKey),
            heroStyle = enumOr(o.optString("heroStyle"), d.heroStyle),
            heroMin = if (o.has("heroMin")) o.optDouble("heroMin") else null,
            heroMax = if (o.has("heroMax")) o.optDouble("heroMax") else null,
            secondaryKeys = o.optJSONArray("secondary")
                ?.let { a -> (0 until a.length()).map { a.getString(it) } }
                ?: d.secondaryKeys,
            units = u?.let {
                // Each unit falls back to a fixed metric constant, not to the matching field of
                // d.units, so an object holding only speed MPH restores MPH with Celsius, kPa, km
                // and L/100km.
                Units(
                    system = enumOr(it.optString("system"), UnitSystem.METRIC),
                    speed = enumOr(it.optString("speed"), SpeedUnit.KMH),
                    temperature = enumOr(it.optString("temperature"), TempUnit.CELSIUS),
                    pressure = enumOr(it.optString("pressure"), PressureUnit.KPA),
                    distance = enumOr(it.optString("distance"), DistanceUnit.KM),
                    economy = enumOr(it.optString("economy"), EconomyUnit.L_100KM),
                )
            } ?: d.units,
            keepScreenOn = o.optBoolean("keepScreenOn", d.keepScreenOn),
            mirrorHud = o.optBoolean("mirrorHud", d.mirrorHud),
            alertsEnabled = o.optBoolean("alertsEnabled", d.alertsEnabled),
            performanceTimersEnabled = o.optBoolean("performanceTimers", d.performanceTimersEnabled),
            recordingDetailsExpanded = o.optBoolean("recordingDetails", d.recordingDetailsExpanded),
            alerts = o.optJSONArray("alerts")
                ?.let { a -> (0 until a.length()).mapNotNull { AlertRule.decode(a.getString(it)) } }
                ?.ifEmpty { d.alerts } ?: d.alerts,
        )
    }

    /**
     * Parses a stored enum name, falling back to the default rather than throwing on a blank or
     * unknown name.
     */
    private inline fun <reified T : Enum<T>> enumOr(name: String?, fallback: T): T =
        name?.takeIf { it.isNotBlank() }?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: fallback

    // ── drive summaries ──────────────────────────────────────────────────────

    private fun driveToJson(d: DriveStats): JSONObject = JSONObject().apply {
        put("file", d.fileName)
        put("startedAt", d.startedAt)
        put("endedAt", d.endedAt)
        put("rows", d.rows)
        put("vin", d.vin)
        // Rounding keeps the file compact: 12.34567 km becomes Math.round(12345.67) / 1000 =
        // 12.346.
        put("distanceKm", d.distanceKm.round())
        put("maxSpeedKmh", d.maxSpeedKmh.round())
        put("engineRunSeconds", d.engineRunSeconds.round())
        put("idleSeconds", d.idleSeconds.round())
        // Nullable measurements are omitted rather than written as null, so a reader must treat an
        // absent key as unknown.
        d.chargingMedianV?.let { put("chargingMedianV", it.round()) }
        d.chargingP5V?.let { put("chargingP5V", it.round()) }
        d.chargingP95V?.let { put("chargingP95V", it.round()) }
        put("chargingSeconds", d.chargingSeconds.round())
        d.restVoltage?.let { put("restVoltage", it.round()) }
        d.restAfterHours?.let { put("restAfterHours", it.round()) }
        d.parkDriftMvPerHour?.let { put("parkDriftMvPerHour", it.round()) }
        d.maxCoolantC?.let { put("maxCoolantC", it.round()) }
        d.ambientC?.let { put("ambientC", it.round()) }

        // Each crank event becomes its own object; at and durationMs are written as they are,
        // while the voltages and temperature are rounded.
        put("cranks", JSONArray().apply {
            d.cranks.forEach { c ->
                put(JSONObject().apply {
                    put("at", c.at)
                    put("voltsMin", c.voltsMin.round())
                    c.voltsBefore?.let { put("voltsBefore", it.round()) }
                    c.voltsAfter?.let { put("voltsAfter", it.round()) }
                    c.ambientC?.let { put("ambientC", it.round()) }
                    put("durationMs", c.durationMs)
                })
            }
        })
    }

    /** Rounds to three decimal places. */
    private fun Double.round(): Double = Math.round(this * 1000.0) / 1000.0
}
