/*
 * Display units offered for fuel economy; both mpg variants share the symbol "mpg".
 */
package ee.alnoria.obdlogger.units

enum class EconomyUnit(val label: String, val symbol: String) {
    L_100KM("Litres per 100 km", "L/100km"),
    KM_L("Kilometres per litre", "km/L"),
    MPG_US("Miles per gallon (US)", "mpg"),
    MPG_UK("Miles per gallon (UK)", "mpg")
}
