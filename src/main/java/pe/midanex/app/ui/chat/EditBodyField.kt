/*
 * Multiline field that edits the shared editBody text, with at most five lines visible.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EditBodyField(
    private val editBody: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // A change past the limit, such as a long paste, is dropped whole rather than cut, so the
        // old text stays.
        OutlinedTextField(
            value = editBody.value,
            // Input longer than 4000 characters is ignored
            onValueChange = { if (it.length <= 4000) editBody.value = it },
            singleLine = false,
            maxLines = 5
        )
    }
}
