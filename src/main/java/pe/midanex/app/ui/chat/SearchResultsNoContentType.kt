/*
 * A content-type function that ignores its argument and always returns null.
 */
package pe.midanex.app.ui.chat

internal object SearchResultsNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
