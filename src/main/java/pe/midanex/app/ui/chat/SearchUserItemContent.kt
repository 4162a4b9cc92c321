/*
 * Produces the lazy-list item lambda for user search results: each index yields a user, flags for
 * whether its id matches a contact or an outgoing request, and a remembered send-request callback
 * for SearchResultRow.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatRequestsDto
import pe.midanex.app.data.ChatUserDto

// Row for one search result, marking users that are already contacts or have a pending outgoing request.
internal fun SearchUserItemContent(
	items: List<ChatUserDto>,
	contacts: List<ChatContactDto>,
	requests: ChatRequestsDto,
	scope: CoroutineScope,
	repository: AuthRepository,
	onChanged: (String) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
  val item = items.get(index)
  val isContact = contacts.any { it.id == item.id }
  val hasOutgoing = requests.outgoing.any { it.user.id == item.id }
  val clickRef = remember(scope, repository, item, onChanged) {
    // Contacts and requests are not remember keys, so a change in them alters only the flags, not
    // this callback.
    SendChatRequestAction(scope, repository, item, onChanged)
  }
  SearchResultRow(item, isContact, hasOutgoing, clickRef)
}
