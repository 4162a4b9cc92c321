package pe.midanex.app.ui.chat

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatContactDto
import pe.midanex.app.data.ChatConversationDto

// PLACEHOLDER (groups area): the group info dialog that ChatTab opens; the groups helper writes the real one.
@Composable
internal fun GroupInfoDialog(
    detail: ChatConversationDto,
    contacts: List<ChatContactDto>,
    repository: AuthRepository,
    onDismiss: () -> Unit,
    onUpdated: (ChatConversationDto) -> Unit,
    onNotice: (String) -> Unit,
    onDeleted: () -> Unit,
) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {}, title = { Text(detail.title.orEmpty()) })
}
