/*
 * Renders the search hit at a lazy-list index as a row and a divider; clicking the row hands that
 * hit to the open callback.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pe.midanex.app.data.ChatSearchHitDto

public class SearchResultsItem(private val items: List<ChatSearchHitDto>, private val onOpenMessage: (ChatSearchHitDto) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
	
	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
		val item = items[index]
		// Keyed on the callback and the hit, so the lambda is reused until either one changes.
		val onClick = remember(onOpenMessage, item) {
			{
				onOpenMessage(item)
			}
		}
		SearchMessageRow(item, onClick)
		HorizontalDivider()
	}
}
