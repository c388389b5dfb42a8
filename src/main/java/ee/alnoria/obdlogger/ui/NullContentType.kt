/*
 * Maps every item to null, so all list items share one content type.
 */
package ee.alnoria.obdlogger.ui

/** Default content type for list items: always `null`. */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
