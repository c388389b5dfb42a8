/*
 * Clears the view's keep-screen-on flag when its owning Compose effect is disposed.
 */
package ee.alnoria.obdlogger

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class ScreenOnDisposable(private val view: View) : DisposableEffectResult {

    override fun dispose() {
        view.keepScreenOn = false
    }
}
