/*
 * Maps an index to key(items[index]), turning a per-item key function into an index-based one.
 */
package pe.midanex.app.ui.school

private class ItemKeyByIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
