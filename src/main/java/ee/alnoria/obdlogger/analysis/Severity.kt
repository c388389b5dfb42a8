/*
 * Ranks analysis findings from fault down to good.
 */
package ee.alnoria.obdlogger.analysis

enum class Severity { FAULT, WARN, INFO, GOOD }
