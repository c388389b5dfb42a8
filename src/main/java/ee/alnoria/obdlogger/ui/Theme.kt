/*
 * Re-exports three status colours under this package so callers here need no theme import.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.runtime.Composable

// Forwards to the status colours defined in the theme package.
@get:Composable
val goodColor get() = ee.alnoria.obdlogger.ui.theme.GoodColor
/**
 * Reads only from composable code.
 */
@get:Composable
val warnColor get() = ee.alnoria.obdlogger.ui.theme.WarnColor
@get:Composable
val faultColor get() = ee.alnoria.obdlogger.ui.theme.FaultColor
