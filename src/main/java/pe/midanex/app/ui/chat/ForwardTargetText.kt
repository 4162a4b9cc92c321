/*
 * Labels a forward target inside a row with the peer's alias, or with its display name when the
 * alias is null.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pe.midanex.app.data.ChatConversationDto

@Composable
internal fun RowScope.ForwardTargetText(target: ChatConversationDto) {
    Text(target.peer.alias ?: target.peer.displayName)
}
