/*
 * Produces the lazy-list item lambda for outgoing requests, pairing the request at each index with
 * a cancel callback for OutgoingRequestRow.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatRequestDto

// Row for one outgoing request; the cancel action is remembered per request.
internal fun OutgoingRequestItemContent(
	items: List<ChatRequestDto>,
	scope: CoroutineScope,
	repository: AuthRepository,
	onChanged: (String) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
  val item = items.get(index)
  val cancel = remember(scope, repository, item, onChanged) {
    // A new callback is built only when scope, repository, item or onChanged differ from the last
    // composition.
    CancelRequestAction(scope, repository, item, onChanged)
  }
  OutgoingRequestRow(item, cancel)
}
