/*
 * Immutable snapshot produced by TripComputer.state(). Its fuel fields stay null until fuel data
 * has been seen.
 */
package ee.alnoria.obdlogger.drive

/**
 * Trip-style computer totals.
 */
data class TripState(
    val distanceKm: Double = 0.0,
    val movingSeconds: Double = 0.0,
    val idleSeconds: Double = 0.0,
    /** Seconds the engine was running (RPM above the running threshold), moving or idling. */
    val engineSeconds: Double = 0.0,
    val maxSpeedKmh: Double = 0.0,
    val fuelUsedLitres: Double? = null,
    val economyL100km: Double? = null,
    /** current fuel flow; null when no fuel rate is available */
    val instantLitresPerHour: Double? = null,
    /** the current flow is a MAF-derived estimate, not a reported PID */
    val fuelFromMaf: Boolean = false,
) {
    /**
     * Distance over moving hours. For example, 10 km in 1200 s gives 10 / (1/3) = 30 km/h. The
     * value is zero when the car never moved.
     */
    val averageMovingSpeedKmh: Double
        get() = if (movingSeconds <= 0.0) 0.0 else distanceKm / (movingSeconds / 3600.0)

    val hasFuelData: Boolean get() = fuelUsedLitres != null
}
