/*
 * A key function that ignores its argument and always returns null.
 */
package pe.midanex.app.ui.chat

internal object RequestsNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
