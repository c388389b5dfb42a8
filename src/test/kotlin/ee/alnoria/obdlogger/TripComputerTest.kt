/*
 * TripComputer's rules: distance, moving, idle and engine time from each interval, gaps left out,
 * fuel from the fuel-rate PID or else from MAF by the vehicle's fuel type, and the trip economy.
 */
package ee.alnoria.obdlogger

import ee.alnoria.obdlogger.drive.TripComputer
import ee.alnoria.obdlogger.vehicle.FuelType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TripComputerTest {
    @Test
    fun integratesDistanceTimesAndFuelAndSkipsGaps() {
        val trip = TripComputer(FuelType.PETROL)
        // 20 s at 60 km/h and 6 L/h (21 samples, the first only primes): 1/3 km and 10 L/100km.
        for (s in 0..20) trip.onSample(1_000L + 1_000L * s, 60.0, 2_000.0, 6.0, null)
        assertEquals(10.0, trip.state().economyL100km!!, 1e-9)
        // A 31 s gap counts for nothing, then 10 s idling at 1 L/h.
        for (s in 0..10) trip.onSample(52_000L + 1_000L * s, 0.0, 800.0, 1.0, null)
        val state = trip.state()
        assertEquals(1.0 / 3.0, state.distanceKm, 1e-9)
        assertEquals(listOf(20.0, 10.0, 30.0, 60.0), listOf(state.movingSeconds, state.idleSeconds, state.engineSeconds, state.maxSpeedKmh))
        assertEquals((20 * 6.0 + 10 * 1.0) / 3600, state.fuelUsedLitres!!, 1e-12)
        assertEquals(state.fuelUsedLitres!! / state.distanceKm * 100, state.economyL100km!!, 1e-9)
        assertEquals(60.0, state.averageMovingSpeedKmh, 1e-9)
        assertFalse(state.fuelFromMaf)
    }

    @Test
    fun mafFuelDependsOnTheFuelTypeAndTheRatePidWins() {
        assertEquals(10.0 / 14.7 / 745.0 * 3600, TripComputer.litresPerHourFromMaf(10.0, FuelType.PETROL)!!, 1e-12)
        assertEquals(10.0 / 14.5 / 832.0 * 3600, TripComputer.litresPerHourFromMaf(10.0, FuelType.DIESEL)!!, 1e-12)
        assertNull(TripComputer.litresPerHourFromMaf(10.0, FuelType.ELECTRIC))

        val trip = TripComputer(FuelType.PETROL)
        trip.onSample(1_000, 30.0, 1_500.0, null, 10.0)
        trip.setFuelType(FuelType.DIESEL)
        trip.onSample(2_000, 30.0, 1_500.0, null, 10.0)
        var state = trip.state()
        assertTrue(state.fuelFromMaf)
        assertEquals(TripComputer.litresPerHourFromMaf(10.0, FuelType.DIESEL), state.instantLitresPerHour)
        val petrol = TripComputer.litresPerHourFromMaf(10.0, FuelType.PETROL)!!
        assertEquals((petrol + state.instantLitresPerHour!!) / 2 / 3600, state.fuelUsedLitres!!, 1e-12)
        // Under 0.1 km there is no economy figure yet.
        assertNull(state.economyL100km)
        trip.onSample(3_000, 30.0, 1_500.0, 4.0, 10.0)
        state = trip.state()
        assertFalse(state.fuelFromMaf)
        assertEquals(4.0, state.instantLitresPerHour!!, 0.0)

        // Electric: MAF gives no rate, so the trip has no fuel data at all.
        val electric = TripComputer(FuelType.ELECTRIC)
        for (s in 0..30) electric.onSample(1_000L + 1_000L * s, 50.0, null, null, 10.0)
        assertFalse(electric.state().hasFuelData)
    }
}
