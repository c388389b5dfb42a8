/*
 * Turns the readings from each tick into alert events: evaluate checks the lower and upper bound
 * of each enabled rule through step, a small state machine keyed by the event id. Two collections
 * carry state between ticks. breachedSince holds when a breach that has not yet settled began, and
 * latched holds the bounds that have fired and are waiting to recover. A bound that is not
 * evaluated in a tick loses both, and reset clears everything. describe, below, builds a one-line
 * sentence from an alert event: label, direction, threshold and current value. Whole numbers print
 * without decimals, and other values print with at most two decimals and no trailing zeros, so
 * 2.10 becomes 2.1.
 */
package ee.alnoria.obdlogger.drive

import ee.alnoria.obdlogger.obd.Signal
import ee.alnoria.obdlogger.obd.Signals
import ee.alnoria.obdlogger.settings.AlertRule
import java.util.Locale

/**
 * Decides which rules fire, and when.
 *
 * Stateful on purpose. A single out-of-range reading is not an alert, so a rule must be
 * breached for [SETTLE_MS] before it fires. And a continuously breached rule fires
 * exactly once, not on every tick. It re-arms only after the value has come back inside
 * the threshold by [HYSTERESIS_FRACTION] of the gauge span, so hovering on the line
 * does not produce a flurry of identical notifications.
 */
class AlertEngine {

    /** alert id: when the breach started */
    private val breachedSince = LinkedHashMap<String, Long>()

    /** alert ids that have fired and must recover before firing again */
    private val latched = LinkedHashSet<String>()

    /**
     * Call once per telemetry tick. Returns the alerts that should notify now.
     * [engineRunning] gates the rules that only make sense with the engine on.
     */
    fun evaluate(
        now: Long,
        values: Map<String, Double>,
        rules: List<AlertRule>,
        engineRunning: Boolean,
    ): List<AlertEvent> {
        val fired = mutableListOf<AlertEvent>()
        // Collects the ids checked this tick. Rules skipped by the continue lines below are left
        // out, so their pending breach and latch are dropped at the end.
        val evaluatedThisTick = LinkedHashSet<String>()

        for (rule in rules) {
            if (!rule.enabled) continue
            val signal = Signals.byKey[rule.signalKey] ?: continue
            val value = values[rule.signalKey] ?: continue
            if (rule.engineRunningOnly && !engineRunning) continue

            rule.min?.let { min ->
                val event = AlertEvent(now, rule, signal, AlertKind.MINIMUM, value, min)
                // The id includes the threshold, so editing a limit starts a fresh bound, and the
                // old bound's state is dropped because it was not evaluated.
                evaluatedThisTick += event.id
                // Example: a gauge from 0 to 200 gives a hysteresis of 6. With min 10, a reading
                // of 9 breaches, and only a reading above 16 re-arms; a reading of 12 neither
                // breaches nor re-arms.
                step(event, breached = value < min, recovered = value > min + hysteresis(signal), now = now)
                    ?.let { fired += it }
            }

            rule.max?.let { max ->
                val event = AlertEvent(now, rule, signal, AlertKind.MAXIMUM, value, max)
                evaluatedThisTick += event.id
                // Example: with max 110 on a gauge from 40 to 140, the margin is 3, so the value
                // must fall below 107 to re-arm.
                step(event, breached = value > max, recovered = value < max - hysteresis(signal), now = now)
                    ?.let { fired += it }
            }
        }

        // Forget the state of every rule bound that was not evaluated this tick.
        breachedSince.keys.retainAll(evaluatedThisTick)
        // A rule that is disabled or missing a value for even one tick loses its latch, so it can
        // fire again after settling.
        latched.retainAll(evaluatedThisTick)
        return fired
    }

    /** The state machine for one rule/bound pair. */
    private fun step(event: AlertEvent, breached: Boolean, recovered: Boolean, now: Long): AlertEvent? {
        val id = event.id
        // Any tick inside the limit restarts the settle clock, so a breach must hold without a
        // break for SETTLE_MS. The latch clears only once the value is past the hysteresis margin.
        if (!breached) {
            breachedSince.remove(id)
            if (recovered) latched.remove(id)
            return null
        }
        // A latched bound stays quiet and does not start a new settle clock.
        if (id in latched) return null

        // getOrPut keeps the earliest breach time across the following ticks.
        val since = breachedSince.getOrPut(id) { now }
        // Example: the breach begins at 1000 ms. A tick at 2500 ms waits (1500 < 2000), and a tick
        // at 3000 ms fires.
        if (now - since < SETTLE_MS) return null

        latched += id
        // Clearing the start time means that a new breach after recovery must settle again from
        // the beginning.
        breachedSince.remove(id)
        return event
    }

    private fun hysteresis(signal: Signal) = (signal.gaugeMax - signal.gaugeMin) * HYSTERESIS_FRACTION

    /** Ids of the alerts that have fired and not yet recovered. */
    val active: Set<String> get() = latched.toSet()

    /** Forgets every latch and pending breach. */
    fun reset() {
        breachedSince.clear()
        latched.clear()
    }

    companion object {
        /** How long a breach must hold before it is believed. */
        const val SETTLE_MS = 2_000L

        /** Fraction of the gauge span a value must come back across before a rule re-arms. */
        private const val HYSTERESIS_FRACTION = 0.03
    }
}

/** "Coolant is above 110 °C (now 114 °C)" */
fun AlertEvent.describe(): String {
    val direction = if (kind == AlertKind.MINIMUM) "below" else "above"
    return "${signal.label} is $direction ${threshold.trim()} ${signal.unit}".trim() +
        " (now ${value.trim()} ${signal.unit})".trimEnd()
}

/** "2.1" rather than "2.1000000000000001" or "2.0". */
private fun Double.trim(): String =
    if (this == toLong().toDouble()) toLong().toString()
    else String.format(Locale.US, "%.2f", this).trimEnd('0').trimEnd('.')
