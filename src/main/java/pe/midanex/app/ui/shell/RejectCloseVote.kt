package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizOrderDto
import pe.midanex.app.data.BizOrderMessageDto

internal suspend fun rejectCloseVote(
  repository: AuthRepository,
  orderId: String,
  scope: CoroutineScope,
  order: MutableState<BizOrderDto?>,
  messages: MutableState<List<BizOrderMessageDto>>,
  error: MutableState<String?>,
  loading: MutableState<Boolean>,
) {
  // false casts a rejecting vote. A failure is shown through error; the chat's reload would clear
  // it, so the chat reloads only after a vote that went through.
  runCatching { repository.bizCloseVote(orderId, false) }.onFailure {
    error.value = it.message ?: it.toString()
    return
  }
  reloadOrderChat(scope, repository, orderId, order, messages, error, loading)
}
