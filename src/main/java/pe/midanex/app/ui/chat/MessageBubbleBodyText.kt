/*
 * Shows a chat message's body text in a bubble, padded and drawn in the theme's small body style
 * with the surface-variant foreground color.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pe.midanex.app.data.ChatMessageDto

internal class MessageBubbleBodyText(private val message: ChatMessageDto) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The body is passed through as given, so any length or line breaks appear unchanged.
        Text(
            message.body,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
