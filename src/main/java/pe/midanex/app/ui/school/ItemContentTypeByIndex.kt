/*
 * Maps an index to contentType(items[index]), turning a per-item function into an index-based one.
 */
package pe.midanex.app.ui.school

private class ItemContentTypeByIndex(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(it: Int): Any = contentType(items[it])
}
