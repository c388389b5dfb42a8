/*
 * Re-exports three status colours under this package so callers here need no theme import.
 */
package ee.alnoria.obdlogger.ui

import androidx.compose.runtime.Composable
import ee.alnoria.obdlogger.ui.theme.FaultColor
import ee.alnoria.obdlogger.ui.theme.GoodColor
import ee.alnoria.obdlogger.ui.theme.WarnColor

// Forwards to the status colours defined in the theme package.
@get:Composable
val goodColor get() = GoodColor
/**
 * Reads only from composable code.
 */
@get:Composable
val warnColor get() = WarnColor
@get:Composable
val faultColor get() = FaultColor
