/*
 * Immutable record of one OBD session's state; every field defaults to empty, false or NONE, and
 * as a data class it is updated through copy().
 */
package ee.alnoria.obdlogger.obd

data class SessionInfo(
    val banner: String = "",
    val protocolNumber: String = "",
    val protocolName: String = "",
    val isCan: Boolean = false,
    val vin: String = "",
    val vinRaw: String = "",
    val dtcCodes: List<String> = emptyList(),
    val dtcRaw: String = "",
    val supportedPids: Set<Int> = emptySet(),
    val batchingEnabled: Boolean = false,
    val sleepSupport: SleepSupport = SleepSupport.NONE,
    val vehicleAwake: Boolean = false,
)
