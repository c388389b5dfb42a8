/*
 * Display units offered for pressure, each with a readable label and symbol.
 */
package ee.alnoria.obdlogger.units

enum class PressureUnit(val label: String, val symbol: String) {
    KPA("Kilopascal", "kPa"),
    PSI("Pounds per square inch", "psi"),
    BAR("Bar", "bar")
}
