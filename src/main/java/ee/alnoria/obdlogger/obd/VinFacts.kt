package ee.alnoria.obdlogger.obd

/** Decoded facts from a VIN. */
data class VinFacts(
    val vin: String,
    val wellFormed: Boolean,
    val manufacturer: String?,
    val region: String?,
    val modelYear: Int?,
    val yearInferred: Boolean,
    val serial: String?,
)
