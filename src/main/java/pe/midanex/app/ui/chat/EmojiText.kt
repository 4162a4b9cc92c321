/*
 * Renders an emoji string as plain text; callable only within a RowScope.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EmojiText(emoji: String) {
    Text(emoji)
}
