/*
 * Closes the contact picker when tapped by setting the caller's visibility flag to false; the
 * caller supplies the button's content.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Dismiss button of the contact picker dialog.
@Composable
internal fun ContactPickerDismissButton(
    showContactPicker: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // With no keys, this lambda keeps the first showContactPicker it was given, even if a
    // different state object is passed later.
    val onClick: () -> Unit = remember {
        { showContactPicker.value = false }
    }
    TextButton(onClick = onClick, content = content)
}
