/*
 * Greedy word wrap used to indent fault-code descriptions; `JvmName` fixes the generated class
 * name.
 */
@file:JvmName("FaultSnapshotKt")

package ee.alnoria.obdlogger.log

/** Greedy word-wrap to a column width. */
fun String.chunkedWords(width: Int): List<String> {
    val words = split(" ")
    val lines = mutableListOf<String>()
    val line = StringBuilder()
    for (w in words) {
        when {
            line.isEmpty() -> line.append(w)
            // The +1 counts the joining space. A word longer than `width` gets its own line and is
            // never split. An empty string returns an empty list.
            line.length + 1 + w.length <= width -> line.append(' ').append(w)
            else -> { lines += line.toString(); line.clear(); line.append(w) }
        }
    }
    if (line.isNotEmpty()) lines += line.toString()
    return lines
}
