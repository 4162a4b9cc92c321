/*
 * Key function that ignores its item and always returns null.
 */
package pe.midanex.app.ui.school

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
