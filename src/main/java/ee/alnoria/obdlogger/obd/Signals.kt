/*
 * Defines every reading the logger knows as a Signal that pairs an adapter request with a byte
 * decoder, then groups those signals into lists for polling, display and key lookup. Mode-01
 * readings are built through pid01, which formats the request as "01" plus the PID in two
 * upper-case hex digits, so RPM's 0x0C becomes "010C". Each decode lambda maps the returned data
 * bytes A, B to a number: RPM bytes 0x1A, 0xF8 give (256·26 + 248) / 4 = 6904 / 4 = 1726 rpm.
 * ADAPTER_VOLTS is sent as the AT command ATRV with no PID, and BOOST has no request at all; both
 * carry a decode that always returns 0.0. BOOST gets its value from derive, which works on a map
 * of latest values keyed by Signal.key. Object properties initialize in declaration order, so the
 * lists, byKey and HERO_CHOICES must stay below the signals they name.
 */
package ee.alnoria.obdlogger.obd

import ee.alnoria.obdlogger.units.Quantity

/**
 * The catalogue of what an ELM327/STN adapter can read.
 *
 * A [Signal] carries both how to *request* the value (the OBD-II command)
 * and how to *decode* the bytes that come back, so adding a new reading is
 * a single definition here. Screens select a subset of [EVERYTHING] rather
 * than hard-coding PIDs.
 */
object Signals {

    // -- Control-unit queries ------------------------------------------------

    /**
     * Adapter / on-board voltage, read from the ELM327 itself (`ATRV`).
     *
     * Not an OBD-bus PID: it is an AT command answered by the adapter.
     */
    val ADAPTER_VOLTS: Signal = Signal(
        key = "adapter_volts",
        label = "Adapter voltage",
        shortLabel = "Volts",
        unit = "V",
        quantity = Quantity.VOLTAGE,
        request = "ATRV",
        pid = null,
        bytes = 0,
        decimals = 2,
        gaugeMin = 9.0,
        gaugeMax = 15.5,
        decode = { 0.0 },
    )

    /**
     * Control-module (ECU) voltage, PID 0x42.
     *
     * Distinct from [ADAPTER_VOLTS]: this is what the engine control module
     * itself reports.
     */
    val MODULE_VOLTS: Signal = pid01(
        key = "module_volts", label = "Module voltage", shortLabel = "ECU volts",
        unit = "V", quantity = Quantity.VOLTAGE, pid = 0x42, nBytes = 2, decimals = 3,
        gaugeMin = 9.0, gaugeMax = 15.5,
    ) { b -> (256.0 * b[0] + b[1]) / 1000.0 }

    // -- Engine and powertrain (mode 01) -------------------------------------

    /** Intake-manifold absolute pressure, PID 0x0B (kPa). */
    val MAP: Signal = pid01(
        key = "map_kpa",
        label = "Intake manifold pressure",
        shortLabel = "Manifold",
        unit = "kPa",
        quantity = Quantity.PRESSURE,
        pid = 0x0B,
        nBytes = 1,
        decimals = 0,
        gaugeMin = 0.0,
        gaugeMax = 255.0,
    ) { it[0].toDouble() }

    /**
     * Barometric pressure, PID 0x33 (kPa) — the baseline boost is measured
     * against.
     */
    val BARO: Signal = pid01(
        key = "baro_kpa",
        label = "Barometric pressure",
        shortLabel = "Baro",
        unit = "kPa",
        quantity = Quantity.PRESSURE,
        pid = 0x33,
        nBytes = 1,
        decimals = 0,
        gaugeMin = 50.0,
        gaugeMax = 110.0,
    ) { it[0].toDouble() }

    /** Mass air flow, PID 0x10 (g/s): `(256·A + B) / 100`. */
    val MAF: Signal = pid01(
        key = "maf_gs",
        label = "Mass air flow",
        shortLabel = "Air flow",
        unit = "g/s",
        quantity = Quantity.FLOW,
        pid = 0x10,
        nBytes = 2,
        decimals = 2,
        gaugeMin = 0.0,
        gaugeMax = 200.0,
    ) { b -> (256.0 * b[0] + b[1]) / 100.0 }

    /** Fuel system pressure, PID 0x0A (kPa): `3·A`. */
    val FUEL_PRESSURE: Signal = pid01(
        key = "fuel_pressure_kpa",
        label = "Fuel pressure",
        shortLabel = "Fuel pres",
        unit = "kPa",
        quantity = Quantity.PRESSURE,
        pid = 0x0A,
        nBytes = 1,
        decimals = 0,
        gaugeMin = 0.0,
        gaugeMax = 765.0,
    ) { 3.0 * it[0] }

    /** Fuel rate, PID 0x5E (L/h): `(256·A + B) / 20`. */
    val FUEL_RATE: Signal = pid01(
        key = "fuel_rate_lph",
        label = "Engine fuel rate",
        shortLabel = "Fuel rate",
        unit = "L/h",
        quantity = Quantity.FUEL_RATE,
        pid = 0x5E,
        nBytes = 2,
        decimals = 2,
        gaugeMin = 0.0,
        gaugeMax = 40.0,
    ) { b -> (256.0 * b[0] + b[1]) / 20.0 }

    // -- Fuel trims (mode 01) --------------------------------------------------

    /** Short-term fuel trim, Bank 1 — PID 0x06 (%): `100·A/128 − 100`. */
    val TRIM_SHORT: Signal = pid01(
        key = "fuel_trim_short_pct",
        label = "Short term fuel trim",
        shortLabel = "STFT",
        unit = "%",
        quantity = Quantity.PERCENT,
        pid = 0x06,
        nBytes = 1,
        decimals = 1,
        gaugeMin = -25.0,
        gaugeMax = 25.0,
    ) { 100.0 * it[0] / 128.0 - 100.0 }

    /** Long-term fuel trim, Bank 1 — PID 0x07 (%): `100·A/128 − 100`. */
    val TRIM_LONG: Signal = pid01(
        key = "fuel_trim_long_pct",
        label = "Long term fuel trim",
        shortLabel = "LTFT",
        unit = "%",
        quantity = Quantity.PERCENT,
        pid = 0x07,
        nBytes = 1,
        decimals = 1,
        gaugeMin = -25.0,
        gaugeMax = 25.0,
    ) { 100.0 * it[0] / 128.0 - 100.0 }

    /** Ignition timing advance, PID 0x0E (degrees BTDC): `A/2 − 64`. */
    val TIMING: Signal = pid01(
        key = "timing_advance_deg",
        label = "Timing advance",
        shortLabel = "Timing",
        unit = "deg",
        quantity = Quantity.ANGLE,
        pid = 0x0E,
        nBytes = 1,
        decimals = 1,
        gaugeMin = -20.0,
        gaugeMax = 60.0,
    ) { it[0] / 2.0 - 64.0 }

    /** Engine speed, PID 0x0C (rpm): `(256·A + B) / 4`. */
    val RPM: Signal = pid01(
        key = "rpm",
        label = "Engine RPM",
        shortLabel = "RPM",
        unit = "rpm",
        quantity = Quantity.RPM,
        pid = 0x0C,
        nBytes = 2,
        decimals = 0,
        gaugeMin = 0.0,
        gaugeMax = 8000.0,
    ) { b -> (256.0 * b[0] + b[1]) / 4.0 }

    /** Calculated engine load, PID 0x04 (%): `100·A/255`. */
    val LOAD: Signal = pid01(
        key = "load_pct",
        label = "Engine load",
        shortLabel = "Load",
        unit = "%",
        quantity = Quantity.PERCENT,
        pid = 0x04,
        nBytes = 1,
        decimals = 1,
        gaugeMin = 0.0,
        gaugeMax = 100.0,
    ) { 100.0 * it[0] / 255.0 }

    /** Throttle position, PID 0x11 (%): `100·A/255`. */
    val THROTTLE: Signal = pid01(
        key = "throttle_pct",
        label = "Throttle position",
        shortLabel = "Throttle",
        unit = "%",
        quantity = Quantity.PERCENT,
        pid = 0x11,
        nBytes = 1,
        decimals = 1,
        gaugeMin = 0.0,
        gaugeMax = 100.0,
    ) { 100.0 * it[0] / 255.0 }

    /** Fuel level, PID 0x2F (%): `100·A/255`. */
    val FUEL_LEVEL: Signal = pid01(
        key = "fuel_level_pct",
        label = "Fuel level",
        shortLabel = "Fuel",
        unit = "%",
        quantity = Quantity.PERCENT,
        pid = 0x2F,
        nBytes = 1,
        decimals = 1,
        gaugeMin = 0.0,
        gaugeMax = 100.0,
    ) { 100.0 * it[0] / 255.0 }

    /** Run time since engine start, PID 0x1F (s): `256·A + B`. */
    val RUNTIME: Signal = pid01(
        key = "runtime_s",
        label = "Run time since start",
        shortLabel = "Run time",
        unit = "s",
        quantity = Quantity.TIME,
        pid = 0x1F,
        nBytes = 2,
        decimals = 0,
        gaugeMin = 0.0,
        gaugeMax = 3600.0,
    ) { b -> 256.0 * b[0] + b[1] }

    // -- Temperatures ----------------------------------------------------------

    /** Coolant temperature, PID 0x05 (°C): `A − 40`. */
    val COOLANT: Signal = pid01(
        key = "coolant_c",
        label = "Coolant temp",
        shortLabel = "Coolant",
        unit = "C",
        quantity = Quantity.TEMPERATURE,
        pid = 0x05,
        nBytes = 1,
        decimals = 0,
        gaugeMin = -20.0,
        gaugeMax = 130.0,
    ) { (it[0] - 40).toDouble() }

    /** Intake air temperature, PID 0x0F (°C): `A − 40`. */
    val INTAKE_AIR: Signal = pid01(
        key = "intake_air_c",
        label = "Intake air temp",
        shortLabel = "Intake",
        unit = "C",
        quantity = Quantity.TEMPERATURE,
        pid = 0x0F,
        nBytes = 1,
        decimals = 0,
        gaugeMin = -20.0,
        gaugeMax = 90.0,
    ) { (it[0] - 40).toDouble() }

    /** Ambient air temperature, PID 0x46 (°C): `A − 40`. */
    val AMBIENT: Signal = pid01(
        key = "ambient_c",
        label = "Ambient air temp",
        shortLabel = "Ambient",
        unit = "C",
        quantity = Quantity.TEMPERATURE,
        pid = 0x46,
        nBytes = 1,
        decimals = 0,
        gaugeMin = -30.0,
        gaugeMax = 50.0,
    ) { (it[0] - 40).toDouble() }

    /** Engine-oil temperature, PID 0x5C (°C): `A − 40`. */
    val OIL_TEMP: Signal = pid01(
        key = "oil_temp_c",
        label = "Oil temp",
        shortLabel = "Oil",
        unit = "C",
        quantity = Quantity.TEMPERATURE,
        pid = 0x5C,
        nBytes = 1,
        decimals = 0,
        gaugeMin = -20.0,
        gaugeMax = 160.0,
    ) { (it[0] - 40).toDouble() }

    /** Vehicle speed, PID 0x0D (km/h): raw `A`. */
    val SPEED: Signal = pid01(
        key = "speed_kmh",
        label = "Vehicle speed",
        shortLabel = "Speed",
        unit = "km/h",
        quantity = Quantity.SPEED,
        pid = 0x0D,
        nBytes = 1,
        decimals = 0,
        gaugeMin = 0.0,
        gaugeMax = 220.0,
    ) { it[0].toDouble() }

    /**
     * Boost above atmosphere (kPa) — derived from MAP − BARO, never read
     * from the car. Its [Signal.request] is empty; [derive] fills it.
     */
    val BOOST: Signal = Signal(
        key = "boost_kpa",
        label = "Boost",
        shortLabel = "Boost",
        unit = "kPa",
        quantity = Quantity.PRESSURE,
        request = "",
        pid = null,
        bytes = 0,
        decimals = 0,
        gaugeMin = -100.0,
        gaugeMax = 150.0,
        decode = { 0.0 },
    )

    /** Signals read from the adapter, in poll order. */
    val ALL: List<Signal> = listOf(
        ADAPTER_VOLTS, MODULE_VOLTS, RPM, SPEED, LOAD, THROTTLE,
        COOLANT, INTAKE_AIR, AMBIENT, OIL_TEMP,
        MAP, BARO, MAF, FUEL_RATE, FUEL_PRESSURE,
        TRIM_SHORT, TRIM_LONG, TIMING, RUNTIME, FUEL_LEVEL,
    )

    /** Signals computed locally rather than read. */
    val DERIVED: List<Signal> = listOf(BOOST)

    /** Full set: read signals plus anything derived. */
    val EVERYTHING: List<Signal> = ALL + DERIVED

    /** Fast rounds: the two voltages and engine speed. */
    val FAST: List<Signal> = listOf(ADAPTER_VOLTS, MODULE_VOLTS, RPM)
    /** Burst rounds: the adapter voltage alone. */
    val BURST: List<Signal> = listOf(ADAPTER_VOLTS)

    /**
     * Lookup from a key string back to its Signal, built from EVERYTHING so that the derived BOOST
     * resolves as well as every polled reading. associateBy keeps the last signal when two share a
     * key, so every key string in this object must stay unique or one signal silently drops out of
     * lookups. An unknown key simply yields null from the map.
     */
    val byKey: Map<String, Signal> = EVERYTHING.associateBy { it.key }

    /** The signals offered for the hero display, in menu order. */
    val HERO_CHOICES: List<Signal> = listOf(
        ADAPTER_VOLTS, RPM, SPEED, COOLANT, BOOST, LOAD, THROTTLE,
        MAP, MODULE_VOLTS, INTAKE_AIR, OIL_TEMP, AMBIENT,
        MAF, FUEL_RATE, TRIM_SHORT, TRIM_LONG, TIMING, FUEL_LEVEL,
        FUEL_PRESSURE, BARO,
    )

    /** Fills [BOOST] as MAP − BARO, or null when either reading is missing. */
    fun derive(latest: MutableMap<String, Double?>) {
        // latest holds the most recent value per Signal.key. A key that was never written and a
        // key written as null both read back as null here, and either case leads to a null boost.
        val map = latest[MAP.key]
        // MAP and BARO are both polled from ALL like any other PID, so boost is only as current as
        // the last values stored for both keys; derive should run after a round has written them.
        val baro = latest[BARO.key]
        // Example: MAP 180 kPa and BARO 101 kPa give 79 kPa of boost, while MAP 35 kPa at idle
        // gives −66 kPa, inside the −100..150 gauge range set on BOOST. The boost key is always
        // written, even as null, so an old boost value never outlives a missing MAP or BARO
        // reading.
        latest[BOOST.key] = if (map != null && baro != null) map - baro else null
    }
}

/** Builds a mode-01 signal; the PID byte is the last two hex digits of the command. */
internal fun pid01(
    key: String,
    label: String,
    shortLabel: String,
    unit: String,
    quantity: Quantity,
    pid: Int,
    nBytes: Int,
    decimals: Int,
    gaugeMin: Double,
    gaugeMax: Double,
    decode: (IntArray) -> Double,
): Signal = Signal(
    key = key,
    label = label,
    shortLabel = shortLabel,
    unit = unit,
    quantity = quantity,
    request = "01%02X".format(pid),
    pid = pid,
    bytes = nBytes,
    decimals = decimals,
    gaugeMin = gaugeMin,
    gaugeMax = gaugeMax,
    decode = decode,
)
