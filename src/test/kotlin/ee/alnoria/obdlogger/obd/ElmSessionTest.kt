/*
 * ElmSession's parsing, on a scripted adapter whose replies are written as an ELM327 prints them:
 * support bitmaps, the multi-frame VIN, batched mode 01 replies, trouble-code bytes and the error
 * tokens that must become misses and silent-car reasons.
 */
package ee.alnoria.obdlogger.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ElmSessionTest {
    /** Answers each command from [replies], formatted as ObdTransport returns them; silence times out. */
    private class Adapter(vararg replies: Pair<String, String>) : ObdLink {
        val replies = mutableMapOf(*replies)
        override fun request(cmd: String, timeoutMs: Long): String =
            replies[cmd]?.replace(" ", "")?.replace("\r", "\n")
                ?: throw ObdIoException("Timed out waiting for a reply to $cmd")
        override val alive = true
        override val transcript = emptyList<String>()
    }

    @Test
    fun wakeVehicleReadsBitmapsVinCodesAndBatches() {
        val link = Adapter(
            "ATSP0" to "OK",
            "0100" to "SEARCHING...\r41 00 BE 1F A8 13",
            "0120" to "41 20 90 15 80 01",
            "0140" to "41 40 7E D0 00 00",
            "ATDPN" to "A6",
            // ISO-TP: the length line, then numbered frames of the 20-byte reply.
            "0902" to "014\r0: 49 02 01 57 56 57\r1: 5A 5A 5A 41 55 5A 46\r2: 57 31 32 33 34 35 36",
            "03" to "43 02 04 20 01 28",
            // The batching probe: the first three supported signals, module volts, rpm and speed.
            "01420C0D" to "009\r0: 41 42 31 CE 0C 1A\r1: F8 0D 32 00 00 00 00",
        )
        val s = ElmSession(link)
        assertTrue(s.wakeVehicle())
        val info = s.info
        assertEquals(
            setOf(
                0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x13, 0x15,
                0x1C, 0x1F, 0x20, 0x21, 0x24, 0x2C, 0x2E, 0x30, 0x31, 0x40,
                0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x49, 0x4A, 0x4C,
            ),
            info.supportedPids,
        )
        assertEquals("ISO 15765-4 CAN 11 bit, 500 kbps", info.protocolName)
        assertEquals("WVWZZZAUZFW123456", info.vin)
        assertEquals(listOf("P0420", "P0128"), info.dtcCodes)
        assertTrue(info.batchingEnabled)

        // A batch reply is matched by pid byte, whatever order the car answers in.
        link.replies["ATRV"] = "12.4V"
        link.replies["010C0D05"] = "41 0D 32 0C 1A F8 05 7B"
        val group = listOf(Signals.ADAPTER_VOLTS, Signals.RPM, Signals.SPEED, Signals.COOLANT)
        assertEquals(
            mapOf("adapter_volts" to 12.4, "rpm" to 1726.0, "speed_kmh" to 50.0, "coolant_c" to 83.0),
            s.readGroup(group),
        )
        // A failed batch is read again one by one, and batching stays off.
        link.replies["010C0D05"] = "CAN ERROR"
        link.replies["010C"] = "41 0C 0F A0"
        link.replies["010D"] = "NO DATA"
        link.replies["0105"] = "41 05 28"
        assertEquals(
            mapOf("adapter_volts" to 12.4, "rpm" to 1000.0, "speed_kmh" to null, "coolant_c" to 0.0),
            s.readGroup(group),
        )
        assertFalse(s.batchingEnabled)
        assertEquals(0, s.errorCount)

        // Older buses send the VIN as five lines, each with its own 49 02 and sequence byte.
        val kLine = ElmSession(Adapter("ATSP0" to "OK", "0100" to "41 00 80 00 00 00", "ATDPN" to "A3",
            "0902" to "49 02 01 00 00 00 57\r49 02 02 56 57 5A 5A\r49 02 03 5A 41 55 5A\r49 02 04 46 57 31 32\r49 02 05 33 34 35 36"))
        assertTrue(kLine.wakeVehicle())
        assertEquals("WVWZZZAUZFW123456", kLine.info.vin)
    }

    @Test
    fun errorTokensAreMissesAndSilentCarsSayWhy() {
        val link = Adapter("ATSP0" to "OK")
        val s = ElmSession(link)
        // NO DATA is a quiet car, not a failure; the others count as adapter errors.
        for ((reply, errors) in listOf(
            "NO DATA" to 0, "CAN ERROR" to 1, "STOPPED" to 2, "?" to 3, "BUS INIT: ...ERROR" to 4,
            "41 0C 1A F8" to 4,
        )) {
            link.replies["010D"] = reply
            assertNull(reply, s.read(Signals.SPEED))
            assertEquals(reply, errors, s.errorCount)
        }
        link.replies.remove("010D")
        assertNull(s.read(Signals.SPEED))
        assertEquals(5, s.errorCount)
        link.replies["010D"] = "41 0D 32"
        assertEquals(50.0, s.read(Signals.SPEED))

        for ((reply, reason) in listOf(
            "SEARCHING...\rUNABLE TO CONNECT" to "The adapter tried every protocol and the car never answered.",
            "BUS INIT: ...ERROR" to "The adapter could not bring the car's bus up.",
            "NO DATA" to "The car's bus is up but no module answered.",
        )) {
            link.replies["0100"] = reply
            assertFalse(reply, s.wakeVehicle())
            assertTrue(s.vehicleSilentReason, s.vehicleSilentReason.startsWith(reason))
        }
        assertFalse(s.info.vehicleAwake)
    }

    @Test
    fun troubleCodeBytesBecomeCodesWithTheirLetters() {
        val link = Adapter(
            // CAN: a count byte, codes over two frames, zero padding.
            "07" to "00A\r0: 47 04 01 33 C1 23\r1: 92 34 41 00 00 00 00",
            "0A" to "4A 00",
            // Older buses: three codes to a message, each message starting with 43 again.
            "03" to "43 01 33 02 01 03 40\r43 04 20 00 00 00 00",
        )
        val s = ElmSession(link)
        assertEquals(listOf("P0133", "U0123", "B1234", "C0100"), s.readDtcCodes(DtcKind.PENDING, isCan = true).first)
        assertEquals(emptyList<String>(), s.readDtcCodes(DtcKind.PERMANENT, isCan = true).first)
        assertEquals(listOf("P0133", "P0201", "P0340", "P0420"), s.readDtcCodes(DtcKind.STORED, isCan = false).first)
        // CAN: each module answers on its own line; one with no codes says 43 00.
        link.replies["03"] = "43 01 01 33\r43 00"
        assertEquals(listOf("P0133"), s.readDtcCodes(DtcKind.STORED, isCan = true).first)
    }
}
