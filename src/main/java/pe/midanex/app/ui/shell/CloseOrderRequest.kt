package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizOrderDto
import pe.midanex.app.data.BizOrderMessageDto

internal suspend fun closeOrderRequest(
  repository: AuthRepository,
  orderId: String,
  scope: CoroutineScope,
  order: MutableState<BizOrderDto?>,
  messages: MutableState<List<BizOrderMessageDto>>,
  error: MutableState<String?>,
  loading: MutableState<Boolean>,
) {
  // A failed close request is caught and ignored; the chat is reloaded in either case.
  runCatching { repository.bizCloseRequest(orderId) }
  reloadOrderChat(scope, repository, orderId, order, messages, error, loading)
}
