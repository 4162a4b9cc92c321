package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Dismiss button of the "delete chat" dialog; content is the button label.
@Composable
internal fun DeleteCancelButton(
    confirmDelete: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // No keys, so this lambda is built once and only closes the dialog.
    val onClick = remember<() -> Unit> {
        {
            confirmDelete.value = false
        }
    }
    TextButton(onClick = onClick, content = content)
}
