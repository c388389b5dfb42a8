/*
 * Kinds of measured value, each carrying the base unit its values are stored in.
 */
package ee.alnoria.obdlogger.units

enum class Quantity(val base: String) {
    SPEED("km/h"), TEMPERATURE("C"), PRESSURE("kPa"), DISTANCE("km"),
    ECONOMY("L/100km"), FLOW("g/s"), FUEL_RATE("L/h"), VOLTAGE("V"),
    PERCENT("%"), RPM("rpm"), TIME("s"), ANGLE("deg"), NONE("")
}
