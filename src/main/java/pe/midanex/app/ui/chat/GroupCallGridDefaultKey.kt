/*
 * Key function that returns null for every item.
 */
package pe.midanex.app.ui.chat

object GroupCallGridDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
