/*
 * Names which bound of a rule was crossed, the lower limit or the upper one.
 */
package ee.alnoria.obdlogger.drive

enum class AlertKind { MINIMUM, MAXIMUM }
