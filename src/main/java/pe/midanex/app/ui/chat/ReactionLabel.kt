/*
 * Labels a reaction chip with its emoji, adding a count only when more than one reaction shares
 * that emoji.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pe.midanex.app.data.ChatReactionDto

internal class ReactionLabel(private val emoji: String, private val list: List<ChatReactionDto>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With three reactions the text is the emoji, a space, then 3; with zero or one, just the
        // emoji.
        Text(
            emoji + if (list.size > 1) " ${list.size}" else "",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
