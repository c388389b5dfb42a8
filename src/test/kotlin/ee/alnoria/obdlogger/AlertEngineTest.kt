/*
 * AlertEngine's rules: a breach must hold for SETTLE_MS, fires once, re-arms only past the
 * hysteresis margin, and rules that are off, engine-only with the engine off, or unknown stay quiet.
 */
package ee.alnoria.obdlogger

import ee.alnoria.obdlogger.drive.AlertEngine
import ee.alnoria.obdlogger.drive.AlertKind
import ee.alnoria.obdlogger.drive.describe
import ee.alnoria.obdlogger.settings.AlertRule
import org.junit.Assert.assertEquals
import org.junit.Test

class AlertEngineTest {
    private val engine = AlertEngine()

    /** Feeds (time, value) ticks, the value read for every rule's signal, and returns when alerts fired. */
    private fun firedAt(rules: List<AlertRule>, ticks: List<Pair<Long, Double?>>, running: (Long) -> Boolean = { true }) =
        ticks.filter { (t, v) ->
            val values = if (v == null) emptyMap() else rules.associate { it.signalKey to v }
            engine.evaluate(t, values, rules, running(t)).isNotEmpty()
        }.map { it.first }

    @Test
    fun maximumSettlesFiresOnceAndReArmsPastTheMargin() {
        // Coolant spans -20..130, so the margin is 4.5: it re-arms below 105.5, not at 107.
        val rules = listOf(AlertRule("coolant_c", max = 110.0))
        val ticks = listOf<Pair<Long, Double?>>(
            1_000L to 115.0, 2_500L to 115.0, 3_000L to 115.0, 4_000L to 115.0, // fires at 3 s, once
            5_000L to 107.0, 6_000L to 115.0, 9_000L to 115.0, // not recovered: still quiet
            10_000L to 105.0, 11_000L to 115.0, 12_000L to 100.0, 12_500L to 115.0, // a dip restarts the clock
            14_000L to 115.0, 14_500L to 115.0, // fires 2 s after 12.5 s
        )
        assertEquals(listOf(3_000L, 14_500L), firedAt(rules, ticks))
        assertEquals(setOf("coolant_c:maximum:110.0"), engine.active)
        // An edited rule is a new bound: it must settle, and the old bound's latch is dropped.
        assertEquals(emptyList<Any>(), engine.evaluate(20_000, mapOf("coolant_c" to 100.0), listOf(AlertRule("coolant_c", min = 101.0)), true))
        assertEquals(emptySet<String>(), engine.active)
    }

    @Test
    fun gatedDisabledUnknownAndMissingRules() {
        val rules = listOf(
            AlertRule("adapter_volts", min = 13.0, engineRunningOnly = true),
            AlertRule("adapter_volts", max = 10.0, enabled = false),
            AlertRule("no_such_signal", max = 1.0),
        )
        val ticks = (0L..16_000L step 1_000L).map { it to if (it == 12_000L) null else 10.5 }
        // Engine on from 5 s; off at 9 s drops the latch; a missing reading at 12 s does the same.
        val running = { t: Long -> t >= 5_000 && t != 9_000L }
        assertEquals(listOf(7_000L, 15_000L), firedAt(rules, ticks, running))
        engine.reset()
        engine.evaluate(0, mapOf("adapter_volts" to 11.96), rules, true)
        val event = engine.evaluate(2_000, mapOf("adapter_volts" to 11.96), rules, true).single()
        assertEquals(AlertKind.MINIMUM, event.kind)
        assertEquals("Adapter voltage is below 13 V (now 11.96 V)", event.describe())
    }
}
