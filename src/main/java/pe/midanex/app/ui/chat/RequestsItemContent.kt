/*
 * Renders one incoming chat request row for a lazy list. It looks the request up by index and
 * wires accept and reject actions built from the shared coroutine scope, repository and change
 * callback.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatRequestDto

internal class RequestsItemContent(
    private val items: List<ChatRequestDto>,
    private val coroutineScope: CoroutineScope,
    private val repository: AuthRepository,
    private val onChanged: (String) -> Unit
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val dto = items[index]
        // Keyed on all four inputs, so each action is rebuilt only when one of them changes
        // between recompositions.
        val accept = remember(coroutineScope, repository, dto, onChanged) {
            AcceptChatRequestAction(coroutineScope, repository, dto, onChanged)
        }
        val reject = remember(coroutineScope, repository, dto, onChanged) {
            RejectRequestAction(coroutineScope, repository, dto, onChanged)
        }

        IncomingRequestRow(
            item = dto,
            onAccept = accept,
            onReject = reject
        )

    }
}
