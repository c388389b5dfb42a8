package ee.alnoria.obdlogger.service

/**
 * IDLE and ERROR are the only inactive states.
 */
enum class Status { IDLE, CONNECTING, RECORDING, WAITING, SCANNING, ERROR }
