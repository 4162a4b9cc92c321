/*
 * Closes the location dialog when tapped by setting the caller's visibility flag to false.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Dismiss button of the location dialog.
@Composable
internal fun LocationDismissButton(
    showLocation: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // With no keys, this lambda keeps the first showLocation state it was given.
    val onClick: () -> Unit = remember {
        { showLocation.value = false }
    }
    TextButton(onClick = onClick, content = content)
}
