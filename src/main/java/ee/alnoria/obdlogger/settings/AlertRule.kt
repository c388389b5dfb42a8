/*
 * Describes one alert as a signal key with optional lower and upper bounds plus two flags, and
 * gives it a pipe-separated text form. encode and decode are inverses for ordinary keys: a null
 * bound becomes an empty field, and an empty field parses back to null.
 */
package ee.alnoria.obdlogger.settings

import ee.alnoria.obdlogger.obd.Signals

/**
 * Alerting rule. Each rule watches one signal against an optional minimum
 * and maximum.
 */
data class AlertRule(
    val signalKey: String,
    val min: Double? = null,
    val max: Double? = null,
    val engineRunningOnly: Boolean = false,
    val enabled: Boolean = true,
) {
    /**
     * Fields are key, min, max, engineRunningOnly, enabled. For example, AlertRule("k", max =
     * 6000.0) encodes as "k||6000.0|0|1".
     */
    fun encode(): String =
        listOf(
            signalKey,
            min?.toString().orEmpty(),
            max?.toString().orEmpty(),
            if (engineRunningOnly) "1" else "0",
            if (enabled) "1" else "0",
        ).joinToString("|")

    /**
     * Adapter voltage gets three rules because each rule carries a single engineRunningOnly flag:
     * the 13 to 15 band applies while running, and the 12 floor applies always.
     */
    companion object {
        // Returns null when there are fewer than five fields or the key is blank. Fields past the
        // fifth are ignored, an unparsable bound becomes null, and any flag other than "1" reads
        // as false.
        fun decode(text: String): AlertRule? {
            val p = text.split("|")
            if (p.size < 5 || p[0].isBlank()) return null
            return AlertRule(
                signalKey = p[0],
                min = p[1].toDoubleOrNull(),
                max = p[2].toDoubleOrNull(),
                engineRunningOnly = p[3] == "1",
                enabled = p[4] == "1",
            )
        }

        /** Starting rules. The coolant and voltage rules are on; the speed,
          * oil temperature and rpm rules ship switched off.
          */
        fun defaults(): List<AlertRule> =
            listOf(
                AlertRule(Signals.COOLANT.key, max = 108.0),
                AlertRule(Signals.ADAPTER_VOLTS.key, min = 13.0, engineRunningOnly = true),
                AlertRule(Signals.ADAPTER_VOLTS.key, max = 15.0, engineRunningOnly = true),
                AlertRule(Signals.ADAPTER_VOLTS.key, min = 12.0),
                AlertRule(Signals.SPEED.key, max = 120.0, enabled = false),
                AlertRule(Signals.OIL_TEMP.key, max = 130.0, enabled = false),
                AlertRule(Signals.RPM.key, max = 6000.0, enabled = false),
            )
    }
}
