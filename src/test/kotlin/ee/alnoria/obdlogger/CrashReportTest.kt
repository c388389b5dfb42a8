/*
 * An uncaught exception reaches the handler CrashStore.install put in place, which writes
 * crashes/crash-….txt with the thread, the recorder's state and the stack trace, then hands the
 * error on to the handler that was there before.
 */
package ee.alnoria.obdlogger

import ee.alnoria.obdlogger.diag.CrashStore
import ee.alnoria.obdlogger.service.Recorder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @Test
    fun uncaughtExceptionWritesAReportAndIsPassedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        val error = IllegalStateException("gauge broke")
        try {
            // The handler before CrashStore's would end the process on a phone; here it only records.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
            CrashStore.install(Fixture.app)
            Thread({ throw error }, "gauge-thread").apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        assertEquals(listOf<Throwable>(error), passedOn)
        val report = File(Fixture.app.filesDir, "crashes").listFiles()!!.single()
        assertTrue(report.name, report.name.matches(Regex("crash-\\d{8}-\\d{6}\\.txt")))
        val text = report.readText()
        val state = Recorder.state.value
        for (line in listOf("Thread: gauge-thread", "Status: ${state.status}", "Rows: ${state.rows}",
            "IllegalStateException: gauge broke")) {
            assertTrue(text, line in text)
        }
    }
}
