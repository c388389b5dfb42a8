package ee.alnoria.obdlogger.obd

/**
 * What an adapter offers when asked to sleep.
 */
enum class SleepSupport(val label: String) {
    /** The adapter supports the STN sleep/wake command set. */
    STN("Deep sleep"),

    /** The adapter does not know the STN sleep commands. */
    NONE("Not supported"),
}
