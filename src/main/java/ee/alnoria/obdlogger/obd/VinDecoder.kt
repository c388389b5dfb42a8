/*
 * Turns a VIN string into a VinFacts record with no I/O. decode normalises and validates the text,
 * then fills the manufacturer from a fixed prefix table, the region from the first character, the
 * trailing characters from position 12 on, and the model year through modelYear. A malformed VIN
 * short-circuits to a record with every derived field null and yearInferred false, so wellFormed
 * must be checked before anything else in the record is trusted.
 */
package ee.alnoria.obdlogger.obd

/**
 * VIN decoding: what the VIN itself says about the car — manufacturer,
 * region, model year and the trailing characters.
 *
 * Pure data, pure function, no platform types. The manufacturer table is
 * deliberately small — an unknown prefix yields no manufacturer, it never
 * guesses.
 *
 * The model year is the one best-effort field: position 10 codes a 30-year
 * cycle, and position 7 tells the cycles apart (a letter means the newer
 * cycle). Otherwise the newer reading is taken unless it would lie past
 * [CURRENT_YEAR].
 */
object VinDecoder {
    /** World manufacturer identifiers (the first three VIN characters). */
    private val MANUFACTURERS = mapOf(
        "WVW" to "Volkswagen", "WV1" to "Volkswagen Commercial", "WV2" to "Volkswagen Van",
        "3VW" to "Volkswagen (Mexico)", "1VW" to "Volkswagen (USA)",
        "WAU" to "Audi", "TRU" to "Audi (Hungary)", "WA1" to "Audi SUV",
        "WBA" to "BMW", "WBS" to "BMW M", "WBY" to "BMW i", "4US" to "BMW (USA)",
        "WDB" to "Mercedes-Benz", "WDD" to "Mercedes-Benz", "WDC" to "Mercedes-Benz SUV",
        "W1K" to "Mercedes-Benz", "W1N" to "Mercedes-Benz SUV",
        "WMW" to "MINI", "WP0" to "Porsche", "WP1" to "Porsche SUV",
        "WF0" to "Ford (Europe)", "1FA" to "Ford (USA)", "1FT" to "Ford Truck",
        "3FA" to "Ford (Mexico)", "WF1" to "Ford (Europe)",
        "W0L" to "Opel or Vauxhall", "W0V" to "Opel or Vauxhall",
        "TMB" to "Skoda", "VSS" to "SEAT",
        "VF1" to "Renault", "VF3" to "Peugeot", "VF7" to "Citroen", "VF6" to "Renault Trucks",
        "VR1" to "DS Automobiles", "VR3" to "Peugeot", "VR7" to "Citroen",
        "ZFA" to "Fiat", "ZFF" to "Ferrari", "ZAR" to "Alfa Romeo", "ZAM" to "Maserati",
        "YV1" to "Volvo", "YV4" to "Volvo SUV", "YS3" to "Saab",
        "JTD" to "Toyota", "JTM" to "Toyota SUV", "JT2" to "Toyota", "SB1" to "Toyota (Europe)",
        "VNK" to "Toyota (Turkey)", "NMT" to "Toyota (Turkey)",
        "JHM" to "Honda", "SHH" to "Honda (UK)", "1HG" to "Honda (USA)",
        "JN1" to "Nissan", "SJN" to "Nissan (UK)", "VSK" to "Nissan (Spain)",
        "JM1" to "Mazda", "JMZ" to "Mazda", "JF1" to "Subaru",
        "JA3" to "Mitsubishi", "JMB" to "Mitsubishi",
        "KMH" to "Hyundai", "TMA" to "Hyundai (Czechia)", "KNA" to "Kia", "U5Y" to "Kia (Slovakia)",
        "SAL" to "Land Rover", "SAJ" to "Jaguar", "SCC" to "Lotus", "SCB" to "Bentley",
        "5YJ" to "Tesla", "7SA" to "Tesla", "LRW" to "Tesla (China)",
        "YT9" to "Koenigsegg or small series", "TMP" to "Skoda",
        "1G1" to "Chevrolet", "2G1" to "Chevrolet (Canada)", "1GC" to "Chevrolet Truck",
        "1C3" to "Chrysler", "1C4" to "Jeep", "1J4" to "Jeep",
        "LSV" to "SAIC Volkswagen", "LFV" to "FAW Volkswagen", "LVS" to "Ford (China)",
        "MA1" to "Mahindra", "MAL" to "Hyundai (India)", "MB1" to "Ashok Leyland",
    )

    /** Latest model year the newer cycle may be read as. */
    private const val CURRENT_YEAR = 2026

    /** Position-10 year codes; index 0 is 1980 in the older cycle and 2010 in the newer. */
    private const val YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789"

    /**
     * The record always carries the normalised VIN, whether or not it passed validation.
     */
    fun decode(vin: String): VinFacts {
        // Trimming and upper-casing first means padded or lower-case input still passes the checks
        // below.
        val v = vin.trim().uppercase()
        // A valid VIN is exactly 17 letters or digits with no I, O or Q. This guarantees that
        // indices 9 and 11 exist for the lookups that follow.
        val wellFormed = v.length == 17 && v.all { it.isLetterOrDigit() } &&
            v.none { it == 'I' || it == 'O' || it == 'Q' }
        if (!wellFormed) {
            return VinFacts(
                v, wellFormed = false, manufacturer = null, region = null,
                modelYear = null, yearInferred = false, serial = null,
            )
        }
        val (year, inferred) = modelYear(v)
        // The manufacturer is looked up by the first three characters, then by the first two; with
        // no match it stays null rather than guessing.
        return VinFacts(
            v,
            wellFormed = true,
            manufacturer = MANUFACTURERS[v.substring(0, 3)] ?: MANUFACTURERS[v.substring(0, 2)],
            region = region(v[0]),
            modelYear = year,
            yearInferred = inferred,
            serial = v.substring(11),
        )
    }

    /**
     * D–H and 0 fall through to "Unknown". I, O and Q never reach this function because decode
     * rejects them first.
     */
    private fun region(first: Char): String = when (first) {
        in 'A'..'C' -> "Africa"
        in 'J'..'R' -> "Asia"
        in 'S'..'Z' -> "Europe"
        in '1'..'5' -> "North America"
        in '6'..'7' -> "Oceania"
        in '8'..'9' -> "South America"
        else -> "Unknown"
    }

    /** (year, inferred) or (null, false) for a position-10 code outside the cycle. */
    private fun modelYear(vin: String): Pair<Int?, Boolean> {
        // A character outside YEAR_CODES, such as 0, U or Z, gives index −1.
        val index = YEAR_CODES.indexOf(vin[9])
        if (index < 0) return null to false
        val early = 1980 + index
        // Both cycles share each code, 30 years apart: T is index 16, so it reads as either 1996
        // or 2026.
        val late = early + 30
        // Position 7 tells the cycles apart on most manufacturers' cars: a
        // letter in that slot only exists in the newer cycle.
        if (vin[6].isLetter()) return late to false
        // With a digit at position 7, T gives 2026, which is not past CURRENT_YEAR, so it is read
        // as the newer year.
        if (late <= CURRENT_YEAR) return late to true
        // V, at index 17, would give 2027 in the newer cycle, so it falls back to 1997 here.
        return early to true
    }
}
