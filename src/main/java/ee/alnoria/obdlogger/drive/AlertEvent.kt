package ee.alnoria.obdlogger.drive

import ee.alnoria.obdlogger.obd.Signal
import ee.alnoria.obdlogger.settings.AlertRule

/** A rule that has just been broken, ready to notify. */
data class AlertEvent(
    val at: Long,
    val rule: AlertRule,
    val signal: Signal,
    val kind: AlertKind,
    val value: Double,
    val threshold: Double,
) {
    /** Identity for de-duplication: one notification per rule-and-limit. */
    val id: String get() = "${rule.signalKey}:${kind.name.lowercase()}:$threshold"
}
