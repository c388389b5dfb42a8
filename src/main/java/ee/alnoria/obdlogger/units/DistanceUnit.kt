/*
 * Display units offered for distance, each with a readable label and symbol.
 */
package ee.alnoria.obdlogger.units

enum class DistanceUnit(val label: String, val symbol: String) {
    KM("Kilometres", "km"),
    MILES("Miles", "mi")
}
