/*
 * Shows a cancel button that sets the shared alias target to null, the same reset the save action
 * performs after a successful update, while leaving any draft text unchanged.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import pe.midanex.app.R
import pe.midanex.app.data.ChatContactDto

internal class ChatTabCancelAliasContent(
    private val aliasTarget: MutableState<ChatContactDto?>
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered per state object, so recompositions reuse it unless a
        // different state instance is passed.
        TextButton(
            onClick = remember(aliasTarget) {
                { aliasTarget.value = null }
            },
            content = {
                Text(stringResource(R.string.chat_cancel))
            }
        )
    }
}
