/*
 * Named unit presets, with CUSTOM standing for a user-picked mix of units.
 */
package ee.alnoria.obdlogger.units

enum class UnitSystem(val label: String) {
    METRIC("Metric"),
    IMPERIAL("Imperial (US)"),
    UK("Imperial (UK)"),
    CUSTOM("Custom")
}
