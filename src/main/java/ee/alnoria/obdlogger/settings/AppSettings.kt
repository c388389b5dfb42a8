/*
 * Holds the display and behaviour preferences as an immutable data class whose defaults describe a
 * fresh install. The alert list starts from AlertRule.defaults(). Derived properties look stored
 * keys up in Signals.byKey, so a key that names no signal falls back or is dropped instead of
 * failing.
 */
package ee.alnoria.obdlogger.settings

import ee.alnoria.obdlogger.obd.Signal
import ee.alnoria.obdlogger.obd.Signals
import ee.alnoria.obdlogger.units.Units

/**
 * Display and behaviour preferences.
 */
data class AppSettings(
    /** The signal the big hero gauge shows. */
    val heroKey: String = Signals.ADAPTER_VOLTS.key,
    val heroStyle: GaugeStyle = GaugeStyle.ARC,
    /** Null means "use the signal's own default range". */
    val heroMin: Double? = null,
    val heroMax: Double? = null,
    /** Keys of the smaller secondary gauges. */
    val secondaryKeys: List<String> = listOf(
        Signals.RPM.key,
        Signals.SPEED.key,
        Signals.COOLANT.key,
        Signals.MODULE_VOLTS.key,
    ),
    val units: Units = Units(),
    /** Off by default. */
    val keepScreenOn: Boolean = false,
    /** Mirrors the dashboard for a windshield reflection. */
    val mirrorHud: Boolean = false,
    val alerts: List<AlertRule> = AlertRule.defaults(),
    val alertsEnabled: Boolean = true,
    val performanceTimersEnabled: Boolean = true,
    /** On by default. */
    val adapterSleepEnabled: Boolean = true,
    val autoStartEnabled: Boolean = true,
    /** The adapter the driver chose to arm - null until one is chosen. */
    val armedAdapter: String? = null,
    val lastProtocol: String? = null,
    val recordingDetailsExpanded: Boolean = true,
) {
    /**
     * If heroKey matches no signal, the hero gauge shows adapter voltage, so there is always a
     * signal to draw.
     */
    val heroSignal: Signal
        get() = Signals.byKey[heroKey] ?: Signals.ADAPTER_VOLTS

    /**
     * Each bound falls back separately. If only heroMax is set to 20, the range runs from the
     * signal's gaugeMin up to 20.
     */
    val heroRangeMin: Double
        get() = heroMin ?: heroSignal.gaugeMin
    /**
     * A null override here uses the signal's gaugeMax, whatever heroMin holds.
     */
    val heroRangeMax: Double
        get() = heroMax ?: heroSignal.gaugeMax

    /** Secondary keys resolved to signals; unknown keys are skipped. */
    val secondarySignals: List<Signal>
        get() = secondaryKeys.mapNotNull { Signals.byKey[it] }
}
