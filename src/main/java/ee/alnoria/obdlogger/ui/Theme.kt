/*
 * Re-exports three status colours under this package so callers here need no theme import.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.runtime.Composable

// Forwards to the status colours defined in the theme package.
@get:Composable
val GoodColor get() = ee.alnoria.obdlogger.ui.theme.GoodColor
/**
 * Reads only from composable code.
 */
@get:Composable
val WarnColor get() = ee.alnoria.obdlogger.ui.theme.WarnColor
@get:Composable
val FaultColor get() = ee.alnoria.obdlogger.ui.theme.FaultColor
