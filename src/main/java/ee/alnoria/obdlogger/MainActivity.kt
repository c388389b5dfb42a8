/*
 * Entry activity that can start the recorder service for the armed adapter from the settings store
 * when launched with the extra, then always shows the Compose app.
 */
package ee.alnoria.obdlogger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When launched with EXTRA_START_RECORDING, start the recorder right away
        // for the armed adapter, if one is set.
        if (intent?.getBooleanExtra(EXTRA_START_RECORDING, false) == true) {
            val adapter = ee.alnoria.obdlogger.settings.SettingsStore.current.armedAdapter
            if (adapter != null) {
                ee.alnoria.obdlogger.service.RecorderService.start(this, adapter)
            }
        }
        // Reached on every launch, including when the extra was absent or no adapter was armed.
        setContent { ObdLoggerApp() }
    }

    companion object {
        /** Intent extra asking the activity to start recording on launch. */
        const val EXTRA_START_RECORDING = "start_recording"
    }
}
