/*
 * Holds an adapter's display name and address as an immutable value with structural equality.
 */
package ee.alnoria.obdlogger.ui

data class PairedAdapter(val name: String, val address: String)
