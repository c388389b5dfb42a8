/*
 * The rules that turn raw facts into what the Faults and Live tabs say: readiness monitor bytes
 * (SAE J1979 mode 01 pid 01), VIN structure and model year (ISO 3779), and trouble-code titles
 * and ownership (SAE J2012).
 */
package ee.alnoria.obdlogger.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VinAndReadinessTest {
    @Test
    fun readinessBytesGiveMonitorsAndVerdict() {
        // MIL on with 3 codes; spark ignition; catalyst, evaporative and both oxygen sensor
        // monitors present, the evaporative one not yet complete.
        val spark = Readiness.decode(intArrayOf(0x83, 0x07, 0x65, 0x04), sinceCodesCleared = true)!!
        assertTrue(spark.milOn)
        assertEquals(3, spark.dtcCount)
        assertFalse(spark.compressionIgnition)
        assertEquals(
            listOf("Misfire", "Fuel system", "Components", "Catalyst", "Evaporative system",
                "Oxygen sensor", "Oxygen sensor heater"),
            spark.supported.map { it.name },
        )
        assertEquals(listOf("Evaporative system"), spark.incomplete.map { it.name })
        assertTrue(spark.verdict.startsWith("The check engine light is on."))

        // Diesel: bit 3 of B picks the compression table, whose reserved bits 2 and 4 name nothing;
        // misfire (bit 4 of B) and boost pressure (bit 3 of D) have not finished.
        val diesel = Readiness.decode(intArrayOf(0x00, 0x1F, 0xFF, 0x08), sinceCodesCleared = false)!!
        assertTrue(diesel.compressionIgnition)
        assertEquals(
            listOf("Misfire", "Fuel system", "Components", "NMHC catalyst", "NOx aftertreatment",
                "Boost pressure", "Exhaust gas sensor", "Particulate filter", "EGR and VVT system"),
            diesel.supported.map { it.name },
        )
        assertEquals(listOf("Misfire", "Boost pressure"), diesel.incomplete.map { it.name })
        assertTrue(diesel.verdict.startsWith("2 monitors have not finished yet."))
        assertTrue(Readiness.decode(intArrayOf(0x00, 0x07, 0x65, 0x00), true)!!.verdict.startsWith("All supported"))
        assertNull(Readiness.decode(intArrayOf(0x83, 0x07, 0x65), true))
    }

    @Test
    fun vinsAreCheckedAndDecoded() {
        val golf = VinDecoder.decode(" wvwzzzauzfw123456 ")
        assertEquals(
            VinFacts("WVWZZZAUZFW123456", true, "Volkswagen", "Europe", 2015, false, "123456"),
            golf,
        )
        // A digit in position 7: the year is read from the newer cycle unless it lies ahead.
        val accord = VinDecoder.decode("1HGCM82633A004352")
        assertEquals(listOf("Honda (USA)", "North America", 2003, true),
            listOf(accord.manufacturer, accord.region, accord.modelYear, accord.yearInferred))
        assertEquals(2026, VinDecoder.decode("WDB203046TA123456").modelYear)
        assertEquals(1997, VinDecoder.decode("WDB203046VA123456").modelYear)
        // No year code (Z) and an unknown maker: nothing guessed.
        val lada = VinDecoder.decode("XTA210990Z1234567")
        assertEquals(listOf(null, "Europe", null, false),
            listOf(lada.manufacturer, lada.region, lada.modelYear, lada.yearInferred))
        assertEquals("Asia", VinDecoder.decode("KMHDU41BP8U123456").region)

        // Seventeen letters and digits, never I, O or Q.
        for (bad in listOf("WVWZZZAUZFW12345", "WVWZZZAUZFW1234567", "WVWZZZAUZFW12345-",
            "WVWZZZAUZOW123456", "WVWZZZAUZIW123456", "WVWZZZAUZQW123456")) {
            assertEquals(bad, VinFacts(bad, false, null, null, null, false, null), VinDecoder.decode(bad))
        }
    }

    @Test
    fun troubleCodesAreDescribedAndOwned() {
        assertEquals(
            "Catalyst System Efficiency Below Threshold (Bank 1)" to "Emission controls",
            DtcLibrary.describe("P0420"),
        )
        assertEquals("Cylinder 4 Misfire Detected" to "Ignition and misfire", DtcLibrary.describe("p0304"))
        assertEquals("Ignition and misfire", DtcLibrary.describe("P0313").second)
        assertTrue(DtcLibrary.describe("P0313").first.startsWith("A generic ignition and misfire fault"))
        assertTrue(DtcLibrary.describe("P1234").first.startsWith("A manufacturer-specific fuel and air metering fault"))
        assertEquals("Speed and idle", DtcLibrary.describe("P0562").second)
        assertEquals("Auxiliary inputs", DtcLibrary.describe("P2530").second)
        assertEquals("Transmission", DtcLibrary.describe("P0700").second)
        assertEquals("Hybrid propulsion", DtcLibrary.describe("P0A80").second)
        assertEquals(
            listOf("Body", "Chassis", "Network"),
            listOf("B1234", "C0035", "U0100").map { DtcLibrary.describe(it).second },
        )
        // SAE J2012: P0, P2, P34-P39, B0, C0, U0 and U3 are SAE's; the rest belong to the maker.
        val generic = listOf("P0420", "P2135", "P3400", "P3999", "B0001", "C0035", "U0100", "U3000")
        val maker = listOf("P1234", "P3000", "P3399", "B1234", "B2000", "C1000", "C2100", "U1000", "U2100")
        assertEquals(generic, generic.filter(DtcLibrary::isGeneric))
        assertEquals(emptyList<String>(), maker.filter(DtcLibrary::isGeneric))
    }
}
