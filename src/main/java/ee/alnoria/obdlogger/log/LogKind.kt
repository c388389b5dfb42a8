/*
 * Names the three kinds of file in the log store, each with the label the file list shows.
 */
package ee.alnoria.obdlogger.log

/** What a stored log is; [LogFile.kind] picks it from the file-name prefix. */
enum class LogKind(val label: String) {
    /** A recorded drive, `drive-….csv`. */
    DRIVE("Drive"),

    /** A fault-code read, `faults-….txt`. */
    FAULTS("Fault codes"),

    /** A battery report, `battery-….html`. */
    REPORT("Battery report"),
}
