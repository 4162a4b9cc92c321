/*
 * Renders the forward picker as a column with one button per conversation, or a single empty-state
 * text when there are none. Tapping a button sets forwardTarget to null and launches
 * forwardMessage in the given scope, with the tapped conversation as the destination.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto

@Composable
internal fun ForwardTargetsContent(
    targets: List<ChatConversationDto>,
    scope: CoroutineScope,
    repository: AuthRepository,
    source: ChatMessageDto,
    onNotice: (String) -> Unit,
    forwardedLabel: String,
    forwardErrorLabel: String,
    forwardTarget: MutableState<ChatMessageDto?>,
) {
    Column {
        // With no targets, the fixed empty text replaces the buttons, so the column is never
        // blank.
        if (targets.isEmpty()) {
            Text(stringResource(R.string.chat_forward_empty))
        } else {
            targets.forEach { target ->
                TextButton(
                    onClick = {
                        // Close the picker before forwarding in the background
                        forwardTarget.value = null
                        scope.launch {
                            // This runs after the click returns and may finish once the picker is
                            // gone, so its result is reported only through onNotice.
                            forwardMessage(repository, source, target, onNotice, forwardedLabel, forwardErrorLabel)
                        }
                    },
                ) {
                    ForwardTargetText(target)
                }
            }
        }
    }
}
