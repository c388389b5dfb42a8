/*
 * Pairs a severity with a title and detail text for one result.
 */
package ee.alnoria.obdlogger.analysis

data class Finding(val severity: Severity, val title: String, val detail: String)
