/*
 * Holds one vehicle's settings and converts them to and from a single pipe-separated line. encode
 * writes nine fields in a fixed order and decode reads them back by position, so the two must
 * change together. When decoding, unparseable numbers become null and unknown enum names become
 * UNKNOWN. A record without an id gets one derived from its VIN.
 */
package ee.alnoria.obdlogger.vehicle

import ee.alnoria.obdlogger.obd.VinDecoder

/**
 * One vehicle's saved facts.
 *
 * [id] is this app's own identifier, separate from the VIN.
 */
data class VehicleProfile(
    val id: String = newId(),
    val vin: String = "",
    val name: String = "",
    val fuelType: FuelType = FuelType.UNKNOWN,
    val displacementL: Double? = null,
    val tankLitres: Double? = null,

    val batteryType: BatteryType = BatteryType.UNKNOWN,
    val batteryAh: Int? = null,

    /**
     * Percentage by which a reported speed is reduced. Positive numbers
     * reduce the speed.
     */
    val speedoCorrectionPercent: Double = 0.0,
) {
    /** Name if the user set one, else manufacturer and model year from the VIN, else the VIN's last 6 characters. */
    val displayName: String
        get() = when {
            name.isNotBlank() -> name
            vin.isNotBlank() -> VinDecoder.decode(vin)
                .let { listOfNotNull(it.manufacturer, it.modelYear?.toString()) }
                .joinToString(" ").ifBlank { vin.takeLast(6) }
            else -> "This vehicle"
        }

    /** A reported speed with the calibration factor applied. */
    fun correctedSpeed(reported: Double): Double =
        reported * (1.0 - speedoCorrectionPercent / 100.0)

    /**
     * Pipes in the name become spaces so that decode's split still sees the fields in place, and
     * so do semicolons, which VehicleStore puts between records. Absent optional values are
     * written as empty strings.
     */
    fun encode(): String = listOf(
        vin,
        name.replace('|', ' ').replace(';', ' '),
        fuelType.name,
        displacementL?.toString() ?: "",
        tankLitres?.toString() ?: "",
        batteryType.name,
        batteryAh?.toString() ?: "",
        speedoCorrectionPercent.toString(),
        id,
    ).joinToString("|")

    companion object {
        // Combines the current time in milliseconds with a random hex suffix from 0 to ffff, for
        // example "v<millis>-3f", so two ids made in the same millisecond differ only by that
        // suffix.
        fun newId(): String = "v${System.currentTimeMillis()}-${(0..65535).random().toString(16)}"

        fun decode(text: String): VehicleProfile? {
            val p = text.split("|")
            // Eight fields are the minimum; the ninth, id, is optional, and when it is missing or
            // blank the id falls back to legacyId.
            if (p.size < 8) return null
            val vin = p[0]
            return VehicleProfile(
                id = p.getOrNull(8)?.takeIf { it.isNotBlank() } ?: legacyId(vin),
                vin = vin,
                name = p[1],
                fuelType = runCatching { FuelType.valueOf(p[2]) }.getOrDefault(FuelType.UNKNOWN),
                displacementL = p[3].toDoubleOrNull(),
                tankLitres = p[4].toDoubleOrNull(),
                batteryType = runCatching { BatteryType.valueOf(p[5]) }.getOrDefault(BatteryType.UNKNOWN),
                batteryAh = p[6].toIntOrNull(),
                speedoCorrectionPercent = p[7].toDoubleOrNull() ?: 0.0,
            )
        }

        /** The identifier used for a record that carries no id of its own. */
        private fun legacyId(vin: String): String = "vin:$vin"
    }
}
