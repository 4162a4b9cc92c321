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
  // Any failure is caught and dropped; the input is cleared and the chat reloaded whether or not
  // the send succeeded.
  runCatching { repository.bizSendOrderMessage(orderId, text) }
  input.value = ""
  reloadOrderChat(scope, repository, orderId, order, messages, error, loading)
}
