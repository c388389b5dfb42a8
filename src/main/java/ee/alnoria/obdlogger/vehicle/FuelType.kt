/*
 * Lists fuel kinds with labels, stoichiometric air/fuel ratios and densities. Profiles save the
 * constant name, so renaming a constant makes saved records fall back to UNKNOWN.
 */
package ee.alnoria.obdlogger.vehicle

/**
 * What the engine burns, with its stoichiometric air/fuel ratio and fuel
 * density.
 *
 * [ELECTRIC] has no stoichiometric ratio and no density, so both are zero.
 */
enum class FuelType(
    val label: String,
    val stoichiometricAfr: Double,
    val densityGramsPerLitre: Double,
) {
    PETROL("Petrol", 14.7, 745.0),
    DIESEL("Diesel", 14.5, 832.0),
    E85("E85", 9.8, 785.0),
    LPG("LPG", 15.6, 535.0),
    HYBRID("Hybrid petrol", 14.7, 745.0),
    ELECTRIC("Electric", 0.0, 0.0),
    UNKNOWN("Not set", 14.7, 745.0),
}
