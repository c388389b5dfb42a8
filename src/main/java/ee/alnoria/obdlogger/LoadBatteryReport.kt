/*
 * Builds a BatteryReport on the calling thread: LogAnalysis analyses every listed log's file
 * together, then BatteryAnalyser turns that result into the report.
 */
package ee.alnoria.obdlogger

import android.content.Context

import ee.alnoria.obdlogger.analysis.BatteryAnalyser
import ee.alnoria.obdlogger.analysis.BatteryReport
import ee.alnoria.obdlogger.analysis.LogAnalysis
import ee.alnoria.obdlogger.log.LogFiles

fun loadBatteryReport(context: Context): BatteryReport =
    BatteryAnalyser.analyse(
        LogAnalysis.analyseAll(LogFiles.list(context).map { it.file }),
    )
