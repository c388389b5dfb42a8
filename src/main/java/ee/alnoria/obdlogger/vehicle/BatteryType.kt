/*
 * Battery chemistries with display labels and full-charge resting voltages; UNKNOWN reuses the
 * flooded lead acid figure.
 */
package ee.alnoria.obdlogger.vehicle

/**
 * Battery chemistry and its resting fully-charged voltage.
 */
enum class BatteryType(val label: String, val restingFullVolts: Double) {
    FLOODED("Flooded lead acid", 12.65),
    EFB("EFB", 12.70),
    AGM("AGM", 12.85),
    LITHIUM("Lithium", 13.30),
    UNKNOWN("Not set", 12.65),
}
