/*
 * Turns poll samples into running trip totals: onSample integrates each interval between
 * consecutive samples using the values kept from the previous cycle, state() reads a snapshot, and
 * reset() returns to the unprimed start. The first sample after construction or reset only primes
 * those previous values and credits nothing. A fuel type set with setFuelType affects only later
 * samples.
 */
package ee.alnoria.obdlogger.drive

import ee.alnoria.obdlogger.vehicle.FuelType
import kotlin.math.max

/**
 * Computes [TripState] from the logger's live polled values, trip-meter style.
 *
 * Feed it one sample per poll cycle. Distance comes from speed (km/h) and each dt, moving time
 * from speed, idle time from RPM-on-with-no-speed, and fuel from consumption (L/h integrated
 * over dt). Fuel data arrives only when the car gives it: a direct fuel-rate PID is preferred,
 * else MAF-derived flow when the car exposes MAF — and that estimate is flagged.
 */
class TripComputer(private var fuelType: FuelType = FuelType.UNKNOWN) {
    private var distanceKm = 0.0
    private var movingSeconds = 0.0
    private var idleSeconds = 0.0
    private var engineSeconds = 0.0
    private var maxSpeed = 0.0
    private var fuelLitres = 0.0
    /**
     * Becomes true once an interval had a fuel rate at both ends, so state() can report no fuel
     * rather than zero.
     */
    private var sawFuel = false
    private var usedMaf = false
    private var instantLph: Double? = null

    private var previousTime = 0L
    private var previousSpeed: Double? = null
    private var previousRpm: Double? = null
    private var previousLph: Double? = null

    /** Changes the fuel type used for the MAF-derived fuel estimate. */
    fun setFuelType(type: FuelType) {
        fuelType = type
    }

    /**
     * One poll cycle's values. Any may be null when the car didn't report that PID this cycle.
     *
     * @param timeMs sample time in milliseconds
     * @param speedKmh vehicle speed, or null
     * @param rpm engine RPM, or null
     * @param fuelRateLitresPerHour direct fuel rate (L/h), or null
     * @param mafGramsPerSecond MAF (g/s) for the fallback estimate, or null
     */
    fun onSample(
        timeMs: Long,
        speedKmh: Double?,
        rpm: Double?,
        fuelRateLitresPerHour: Double?,
        mafGramsPerSecond: Double?,
    ) {
        // Prefer the direct fuel-rate PID; fall back to MAF-derived flow (estimate).
        val lph = fuelRateLitresPerHour ?: mafGramsPerSecond?.also { usedMaf = true }
            ?.let { litresPerHourFromMaf(it, fuelType) }
        // Clears the estimate flag set by an earlier MAF-only cycle, because the direct rate was
        // used this time.
        if (fuelRateLitresPerHour != null) usedMaf = false
        instantLph = lph

        val now = timeMs
        val previous = previousTime
        previousTime = now
        // A sample with timeMs 0 also leaves previousTime at 0, so the following sample primes
        // again.
        if (previous == 0L) {
            previousSpeed = speedKmh
            previousRpm = rpm
            previousLph = lph
            return
        }
        // For example, 1500 ms between samples gives dt = 1.5.
        val dt = (now - previous) / 1000.0
        // Ignore gaps in either direction: a backward gap would otherwise credit negative
        // distance/fuel, and a long gap would credit a stale value over the whole stall.
        if (dt > 0.0 && dt <= MAX_GAP_SECONDS) {
            // Integrate distance, moving time and engine time with the previous cycle's speed
            // and RPM (left endpoint); the fuel rate uses the average of both cycles.
            val speed = previousSpeed
            val prevRpm = previousRpm
            if (speed != null) {
                // For example, 72 km/h over dt 0.5 adds 72 × 0.5 / 3600 = 0.01 km.
                distanceKm += speed * dt / 3600.0
                if (speed >= MOVING_KMH) movingSeconds += dt
            }
            // Engine-on time; it counts as idle when the car isn't moving (or speed is unknown).
            if (prevRpm != null && prevRpm > ENGINE_RUNNING_RPM) {
                engineSeconds += dt
                // Unknown speed is taken as 0, so a running engine with no speed counts as idling.
                if ((speed ?: 0.0) < MOVING_KMH) idleSeconds += dt
            }
            val prevLph = previousLph
            if (prevLph != null && lph != null) {
                // Trapezoid rule: 2 L/h then 4 L/h over 1 s adds 3 × 1 / 3600 ≈ 0.00083 L. An
                // interval missing a rate at either end adds nothing.
                fuelLitres += (prevLph + lph) / 2 * dt / 3600.0
                sawFuel = true
            }
        }
        // Never reached for the priming sample, so that sample's speed is not part of the maximum.
        if (speedKmh != null) maxSpeed = max(maxSpeed, speedKmh)
        // Stored even when the interval was skipped, so after a gap integration restarts from
        // these values.
        previousSpeed = speedKmh
        previousRpm = rpm
        previousLph = lph
    }

    fun state(): TripState {
        val fuel = if (sawFuel) fuelLitres else null
        // The 0.1 km floor keeps tiny distances from giving huge figures. For example, 0.6 L over
        // 12 km gives 5.0 L/100 km.
        val economy = if (sawFuel && distanceKm > 0.1) fuelLitres / distanceKm * 100.0 else null
        return TripState(
            distanceKm = distanceKm,
            movingSeconds = movingSeconds,
            idleSeconds = idleSeconds,
            engineSeconds = engineSeconds,
            maxSpeedKmh = maxSpeed,
            fuelUsedLitres = fuel,
            economyL100km = economy,
            instantLitresPerHour = instantLph,
            fuelFromMaf = usedMaf,
        )
    }

    /**
     * Also clears the previous-cycle values, so the next onSample only primes.
     */
    fun reset() {
        distanceKm = 0.0
        movingSeconds = 0.0
        idleSeconds = 0.0
        engineSeconds = 0.0
        maxSpeed = 0.0
        fuelLitres = 0.0
        sawFuel = false
        usedMaf = false
        instantLph = null
        previousTime = 0L
        previousSpeed = null
        previousRpm = null
        previousLph = null
    }

    companion object {
        /**
         * A speed at or above this counts as moving. Below it, engine time counts as idle.
         */
        const val MOVING_KMH = 1.0

        /** RPM above which the engine counts as running. */
        const val ENGINE_RUNNING_RPM = 400.0

        /**
         * Intervals longer than this many seconds are dropped from all totals.
         */
        private const val MAX_GAP_SECONDS = 30.0

        /**
         * Fuel-flow estimate from MAF: mass flow / stoichiometric AFR / fuel density → L/h.
         * Null when the fuel type has no positive AFR or density (e.g. UNKNOWN).
         */
        fun litresPerHourFromMaf(mafGramsPerSecond: Double, fuelType: FuelType): Double? {
            // Guards the divisions below, so a fuel type without a positive AFR or density gives
            // no rate.
            if (fuelType.stoichiometricAfr <= 0.0 || fuelType.densityGramsPerLitre <= 0.0) return null
            val gramsPerSecond = mafGramsPerSecond / fuelType.stoichiometricAfr
            // Dividing fuel g/s by g/L gives L/s, and multiplying by 3600 gives L/h.
            return gramsPerSecond / fuelType.densityGramsPerLitre * 3600.0
        }
    }
}
