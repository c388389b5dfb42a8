/*
 * Display units offered for speed, each with a readable label and symbol.
 */
package ee.alnoria.obdlogger.units

enum class SpeedUnit(val label: String, val symbol: String) {
    KMH("Kilometres per hour", "km/h"),
    MPH("Miles per hour", "mph")
}
