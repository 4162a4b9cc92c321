/*
 * A key function that ignores its argument and always yields null.
 */
package pe.midanex.app.ui.chat

internal object SearchResultsNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
