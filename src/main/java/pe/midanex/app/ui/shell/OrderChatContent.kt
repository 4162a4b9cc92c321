package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizOrderDto
import pe.midanex.app.data.BizOrderMessageDto

/**
 * Fills the screen with the theme's surface color and passes every state holder unchanged to
 * OrderChatDialogContent; this function keeps no state of its own.
 */
@Composable
fun OrderChatContent(
  onDismiss: () -> Unit,
  loading: MutableState<Boolean>,
  error: MutableState<String?>,
  order: MutableState<BizOrderDto?>,
  messages: MutableState<List<BizOrderMessageDto>>,
  scope: CoroutineScope,
  repository: AuthRepository,
  orderId: String,
  asSeller: Boolean,
  input: MutableState<String>,
  showAssign: MutableState<Boolean>,
) {
  Surface(
    modifier = Modifier.fillMaxSize(),
    color = MaterialTheme.colorScheme.surface,
  ) {
    OrderChatDialogContent(
      onDismiss,
      loading,
      error,
      order,
      messages,
      scope,
      repository,
      orderId,
      asSeller,
      input,
      showAssign,
    )
  }
}
