/*
 * Maps a grid index to the span computed for items[index], and passes the LazyGridItemSpanScope
 * through so the per-item function can read the grid's line span.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanByIndex(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, it: Int): GridItemSpan = span(scope, items[it])
}
