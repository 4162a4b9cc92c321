package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizOrderDto
import pe.midanex.app.data.BizOrderMessageDto

internal suspend fun sendOrderMessage(
  repository: AuthRepository,
  orderId: String,
  text: String,
  input: MutableState<String>,
  scope: CoroutineScope,
  order: MutableState<BizOrderDto?>,
  messages: MutableState<List<BizOrderMessageDto>>,
  error: MutableState<String?>,
  loading: MutableState<Boolean>,
) {
  // On failure the error is shown and the typed text is kept; on success the input is cleared
  // and the chat reloaded.
  runCatching { repository.bizSendOrderMessage(orderId, text) }.onFailure {
    error.value = it.message ?: it.toString()
    return
  }
  input.value = ""
  reloadOrderChat(scope, repository, orderId, order, messages, error, loading)
}
