/*
 * Describes trouble codes without a network: the SAE J2012 titles of common generic codes as
 * data, and for every other code a description built from its structure. The letter gives the
 * system (powertrain, body, chassis, network), the second character says whether SAE or the
 * maker defines it, and for powertrain codes the third character names the group.
 */
package ee.alnoria.obdlogger.obd

/**
 * The built-in trouble-code table.
 */
object DtcLibrary {

    /**
     * The description and the system of [code], such as `P0128`. Codes missing from the table
     * get a description from their system, so the answer is never empty.
     */
    fun describe(code: String): Pair<String, String> {
        val c = code.uppercase()
        val system = systemOf(c)
        val text = TITLES[c] ?: cylinderMisfire(c) ?: if (isGeneric(c)) {
            "A generic ${system.lowercase()} fault that is not in the built-in table. Its title " +
                "is defined by SAE J2012 and any scan tool's code list will have it."
        } else {
            "A manufacturer-specific ${system.lowercase()} fault. Its meaning is set by the " +
                "maker, so look it up for this make."
        }
        return text to system
    }

    /**
     * Whether SAE J2012 defines [code] rather than the maker: P0, P2 and P34-P39, and B0, C0,
     * U0 and U3. P1, P30-P33, B1/B2, C1/C2 and U1/U2 belong to the maker.
     */
    fun isGeneric(code: String): Boolean {
        val c = code.uppercase()
        return when (c.getOrNull(0)) {
            'P' -> when (c.getOrNull(1)) {
                '0', '2' -> true
                '3' -> c.getOrNull(2)?.let { it in '4'..'9' } == true
                else -> false
            }
            'B', 'C' -> c.getOrNull(1) == '0'
            'U' -> c.getOrNull(1) == '0' || c.getOrNull(1) == '3'
            else -> false
        }
    }

    // The powertrain group is the third character; P2 codes put auxiliary inputs where P0 has
    // speed and idle control.
    private fun systemOf(c: String): String = when (c.getOrNull(0)) {
        'B' -> "Body"
        'C' -> "Chassis"
        'U' -> "Network"
        else -> when (c.getOrNull(2)) {
            '0', '1', '2' -> "Fuel and air metering"
            '3' -> "Ignition and misfire"
            '4' -> "Emission controls"
            '5' -> if (c.getOrNull(1) == '2') "Auxiliary inputs" else "Speed and idle"
            '6' -> "Computer and outputs"
            '7', '8', '9' -> "Transmission"
            'A', 'B', 'C' -> "Hybrid propulsion"
            else -> "Powertrain"
        }
    }

    // P0301 to P0312 share one title pattern, so they are built rather than listed.
    private fun cylinderMisfire(c: String): String? {
        val n = c.removePrefix("P03").toIntOrNull()?.takeIf { c.length == 5 && it in 1..12 }
        return n?.let { "Cylinder $it Misfire Detected" }
    }

    /** SAE J2012 titles of the generic codes most often met. */
    private val TITLES = mapOf(
        "P0010" to "\"A\" Camshaft Position Actuator Circuit (Bank 1)",
        "P0011" to "\"A\" Camshaft Position - Timing Over-Advanced or System Performance (Bank 1)",
        "P0016" to "Crankshaft Position - Camshaft Position Correlation (Bank 1 Sensor A)",
        "P0030" to "HO2S Heater Control Circuit (Bank 1 Sensor 1)",
        "P0068" to "MAP/MAF - Throttle Position Correlation",
        "P0100" to "Mass or Volume Air Flow Circuit Malfunction",
        "P0101" to "Mass or Volume Air Flow Circuit Range/Performance Problem",
        "P0102" to "Mass or Volume Air Flow Circuit Low Input",
        "P0103" to "Mass or Volume Air Flow Circuit High Input",
        "P0106" to "Manifold Absolute Pressure/Barometric Pressure Circuit Range/Performance Problem",
        "P0107" to "Manifold Absolute Pressure/Barometric Pressure Circuit Low Input",
        "P0108" to "Manifold Absolute Pressure/Barometric Pressure Circuit High Input",
        "P0110" to "Intake Air Temperature Circuit Malfunction",
        "P0112" to "Intake Air Temperature Circuit Low Input",
        "P0113" to "Intake Air Temperature Circuit High Input",
        "P0115" to "Engine Coolant Temperature Circuit Malfunction",
        "P0116" to "Engine Coolant Temperature Circuit Range/Performance Problem",
        "P0117" to "Engine Coolant Temperature Circuit Low Input",
        "P0118" to "Engine Coolant Temperature Circuit High Input",
        "P0120" to "Throttle/Pedal Position Sensor/Switch A Circuit Malfunction",
        "P0121" to "Throttle/Pedal Position Sensor/Switch A Circuit Range/Performance Problem",
        "P0125" to "Insufficient Coolant Temperature for Closed Loop Fuel Control",
        "P0128" to "Coolant Thermostat (Coolant Temperature Below Thermostat Regulating Temperature)",
        "P0130" to "O2 Sensor Circuit Malfunction (Bank 1 Sensor 1)",
        "P0131" to "O2 Sensor Circuit Low Voltage (Bank 1 Sensor 1)",
        "P0133" to "O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)",
        "P0135" to "O2 Sensor Heater Circuit Malfunction (Bank 1 Sensor 1)",
        "P0141" to "O2 Sensor Heater Circuit Malfunction (Bank 1 Sensor 2)",
        "P0171" to "System Too Lean (Bank 1)",
        "P0172" to "System Too Rich (Bank 1)",
        "P0174" to "System Too Lean (Bank 2)",
        "P0175" to "System Too Rich (Bank 2)",
        "P0201" to "Injector Circuit Malfunction - Cylinder 1",
        "P0217" to "Engine Overtemperature Condition",
        "P0234" to "Engine Overboost Condition",
        "P0299" to "Turbocharger/Supercharger Underboost",
        "P0300" to "Random/Multiple Cylinder Misfire Detected",
        "P0325" to "Knock Sensor 1 Circuit Malfunction (Bank 1 or Single Sensor)",
        "P0335" to "Crankshaft Position Sensor A Circuit Malfunction",
        "P0340" to "Camshaft Position Sensor Circuit Malfunction",
        "P0380" to "Glow Plug/Heater Circuit \"A\" Malfunction",
        "P0400" to "Exhaust Gas Recirculation Flow Malfunction",
        "P0401" to "Exhaust Gas Recirculation Flow Insufficient Detected",
        "P0402" to "Exhaust Gas Recirculation Flow Excessive Detected",
        "P0403" to "Exhaust Gas Recirculation Circuit Malfunction",
        "P0420" to "Catalyst System Efficiency Below Threshold (Bank 1)",
        "P0430" to "Catalyst System Efficiency Below Threshold (Bank 2)",
        "P0440" to "Evaporative Emission Control System Malfunction",
        "P0441" to "Evaporative Emission Control System Incorrect Purge Flow",
        "P0442" to "Evaporative Emission Control System Leak Detected (small leak)",
        "P0446" to "Evaporative Emission Control System Vent Control Circuit Malfunction",
        "P0455" to "Evaporative Emission Control System Leak Detected (gross leak)",
        "P0456" to "Evaporative Emission Control System Leak Detected (very small leak)",
        "P0500" to "Vehicle Speed Sensor Malfunction",
        "P0505" to "Idle Control System Malfunction",
        "P0506" to "Idle Control System RPM Lower Than Expected",
        "P0507" to "Idle Control System RPM Higher Than Expected",
        "P0562" to "System Voltage Low",
        "P0563" to "System Voltage High",
        "P0600" to "Serial Communication Link Malfunction",
        "P0601" to "Internal Control Module Memory Check Sum Error",
        "P0606" to "PCM Processor Fault",
        "P0700" to "Transmission Control System Malfunction",
        "P0715" to "Input/Turbine Speed Sensor Circuit Malfunction",
        "P0730" to "Incorrect Gear Ratio",
        "P0740" to "Torque Converter Clutch Circuit Malfunction",
    )
}
