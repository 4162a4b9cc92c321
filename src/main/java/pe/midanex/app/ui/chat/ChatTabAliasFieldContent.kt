/*
 * Shows a single-line outlined text field bound to a caller-owned alias draft state, so any code
 * reading that same state sees each accepted edit.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import pe.midanex.app.R

internal class ChatTabAliasFieldContent(
    private val aliasDraft: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        OutlinedTextField(
            value = aliasDraft.value,
            onValueChange = remember(aliasDraft) {
                { value: String ->
                    // Input longer than 40 characters is ignored
                    if (value.length <= 40) {
                        // Edits over the limit are dropped whole, not cut short: pasting 45
                        // characters leaves the draft, and so the shown text, at its previous
                        // value.
                        aliasDraft.value = value
                    }
                }
            },
            readOnly = false,
            label = {
                Text(stringResource(R.string.chat_alias_title))
            },
            isError = false,
            singleLine = true
        )
    }
}
