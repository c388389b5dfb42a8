/*
 * Lists the faces a gauge can be drawn with, each with a short label and a longer description.
 * Declaration order fixes each entry's ordinal and its place in entries.
 */
package ee.alnoria.obdlogger.settings

/**
 * The instrument faces a gauge can be drawn with.
 */
enum class GaugeStyle(val label: String, val description: String) {
    DIAL(
        "Dial",
        "A round face with a needle. Angle reads faster than digits, which is why every car has one.",
    ),
    RETRO(
        "Muscle",
        "An American instrument from about 1969: deep-set black face, heavy chrome bezel, red band across the top, and an ivory pointer with a red tip that swings and settles the way a mechanical one does.",
    ),
    /**
     * This is the default heroStyle in AppSettings.
     */
    ARC(
        "Arc",
        "Compact. Shows position in range without dominating the screen.",
    ),
    /**
     * Only this face describes showing minimum, maximum and average alongside the value.
     */
    DIGITAL(
        "Digital",
        "Just the number, large, with the minimum, maximum and average since you started.",
    ),
    BAR(
        "Bar",
        "A linear gauge. Suits anything that is naturally a proportion.",
    ),
    GRAPH(
        "Graph",
        "A rolling window. Some faults are only visible as a shape over time.",
    ),
}
