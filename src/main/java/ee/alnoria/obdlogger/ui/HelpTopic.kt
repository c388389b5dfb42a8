package ee.alnoria.obdlogger.ui

/** A help question and the lines of its answer. */
internal data class HelpTopic(val question: String, val answer: List<String>)
