/*
 * Lists the three trouble-code kinds, each with a display label, the OBD-II service that reads it
 * and a plain-language explanation.
 */
package ee.alnoria.obdlogger.obd

/**
 * mode is the service number as a two-digit hex string.
 */
enum class DtcKind(val label: String, val mode: String, val explanation: String) {
    STORED(
        "Stored",
        "03",
        "A confirmed fault. This is what turns the check engine light on.",
    ),
    PENDING(
        "Pending",
        "07",
        "Seen once but not yet confirmed. It becomes stored if it happens again on the next drive cycle, or clears itself if it does not.",
    ),
    PERMANENT(
        "Permanent",
        "0A",
        "Written to non-volatile memory by the ECU. It cannot be cleared with a scan tool and only disappears once the vehicle has proved the fault is fixed.",
    ),
}
