/*
 * Holds a restored backup's contents: version, app version, creation time, nullable settings,
 * vehicle profiles, drives kept as raw JSON objects, fault records and the whole JSON text.
 */
package ee.alnoria.obdlogger.backup

import ee.alnoria.obdlogger.settings.AppSettings
import ee.alnoria.obdlogger.vehicle.VehicleProfile
import org.json.JSONObject

data class RestoredBackup(
    val version: Int,
    val appVersion: String,
    val createdAt: Long,
    val settings: AppSettings?,
    val vehicles: List<VehicleProfile>,
    val drives: List<JSONObject>,
    val faults: List<FaultRecord>,
    val rawJson: String
)
