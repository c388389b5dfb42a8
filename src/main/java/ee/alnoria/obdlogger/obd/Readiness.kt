/*
 * Decodes the four data bytes of the monitor status reply into a Readiness value and derives an
 * inspection-oriented summary from it. decode() reads the MIL flag and stored code count from the
 * first byte and the continuous monitors from the second. Bit 3 of the second byte then selects
 * the spark or compression name table used to read the third and fourth bytes. supported,
 * incomplete and verdict are recomputed from monitors on every access.
 */
package ee.alnoria.obdlogger.obd

/**
 * The readiness monitors.
 *
 * Every monitor reports the same two questions: is it supported on this car, and has it completed.
 * An incomplete monitor does not mean a fault — it means the monitor has not yet finished a test
 * cycle, which is the common result after the codes were cleared.
 */
data class Readiness(
    val milOn: Boolean,
    /** Number of stored DTCs. */
    val dtcCount: Int,
    val compressionIgnition: Boolean,
    val monitors: List<Monitor>,
    /**
     * Whether the figures describe the time since the codes were cleared.
     *
     * This changes what "incomplete" means: a monitor that has not run yet is nothing to worry
     * about straight after a clear.
     */
    val sinceCodesCleared: Boolean,
) {
    /** Monitors actually present on this car. Unsupported ones are noise, not information. */
    val supported: List<Monitor> get() = monitors.filter { it.supported }

    /** Supported but not yet run a test — the ones that can fail an inspection by not having happened. */
    val incomplete: List<Monitor> get() = supported.filter { !it.complete }

    /** The one-line answer a driver actually wants. */
    val verdict: String
        get() = when {
            // A lit MIL wins even when every monitor is complete; the counts below matter only
            // when it is off.
            milOn -> "The check engine light is on. An emissions test will fail on that alone."
            // Only supported monitors count, so a car with no supported monitors also gets this
            // answer.
            incomplete.isEmpty() ->
                "All supported monitors have run. Nothing here would stop an emissions test."
            incomplete.size == 1 ->
                "One monitor has not finished yet. Most inspection regimes allow one."
            else ->
                "${incomplete.size} monitors have not finished yet. That usually means a fail, " +
                    "or a retest after more driving."
        }

    /** One monitor: whether this car has it, and whether its test has run to the end. */
    data class Monitor(
        val name: String,
        val supported: Boolean,
        val complete: Boolean,
    )

    companion object {
        // Continuous monitors, bits 0-2. Present on both fuel types.
        private val CONTINUOUS = listOf("Misfire", "Fuel system", "Components")

        // Non-continuous: which set they are comes from bit 3 of the second byte.
        // A null marks a bit that has no monitor.
        private val SPARK: List<String?> = listOf(
            "Catalyst", "Heated catalyst", "Evaporative system", "Secondary air system",
            null, "Oxygen sensor", "Oxygen sensor heater", "EGR system",
        )
        /**
         * Both tables are indexed by bit position in bytes C and D; decode() skips the null
         * entries at bits 2 and 4, so no Monitor is created for them.
         */
        private val COMPRESSION: List<String?> = listOf(
            "NMHC catalyst", "NOx aftertreatment", null, "Boost pressure",
            null, "Exhaust gas sensor", "Particulate filter", "EGR and VVT system",
        )

        /**
         * Decodes Mode 01 PID 01: four bytes.
         *
         * @param sinceCodesCleared passed through to the result.
         * @return null when fewer than four bytes were given.
         */
        fun decode(data: IntArray, sinceCodesCleared: Boolean): Readiness? {
            // Bytes past the fourth are ignored.
            if (data.size < 4) return null
            val a = data[0]; val b = data[1]; val c = data[2]; val d = data[3]

            // Byte A holds the MIL flag in bit 7 and the code count in the low seven bits; for
            // example, 0x83 gives MIL on with 3 codes.
            val milOn = (a shr 7 and 0x01) == 1
            val dtcCount = a and 0x7F
            // The infix shr and and evaluate left to right, so this is (b shr 3) and 1.
            val compressionIgnition = (b shr 3 and 0x01) == 1

            val monitors = mutableListOf<Monitor>()
            // Byte B has support in bits 0-2 and, for the same monitors, a not-complete flag in
            // bits 4-6. For example, B = 0x17 marks all three as supported and Misfire as
            // incomplete, with bit 3 clear selecting the spark table.
            CONTINUOUS.forEachIndexed { i, name ->
                monitors += Monitor(
                    name = name,
                    supported = (b shr i and 0x01) == 1,
                    complete = (b shr (i + 4) and 0x01) == 0,
                )
            }
            val noncontinuous = if (compressionIgnition) COMPRESSION else SPARK
            // Bit i of C says monitor i is supported, and the same bit of D set means it has not
            // completed.
            noncontinuous.forEachIndexed { i, name ->
                if (name != null) {
                    monitors += Monitor(
                        name = name,
                        supported = (c shr i and 0x01) == 1,
                        complete = (d shr i and 0x01) == 0,
                    )
                }
            }
            return Readiness(milOn, dtcCount, compressionIgnition, monitors, sinceCodesCleared)
        }
    }
}
