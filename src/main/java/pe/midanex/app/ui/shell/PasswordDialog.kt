/*
 * Every field of the dialog is a remembered MutableState owned by PasswordDialog. The three
 * PasswordField rows share the one visibility flag and the one error holder with it. The click
 * handler checks the new pair locally, then launches onChangePassword on the composition's scope
 * and records saving, error or done from the outcome. done turns the same AlertDialog into a
 * confirmation, with a new title, body and single close button.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Changes the password: the current one, the new one twice. The new pair must match before the
 * call; a refused change keeps the dialog open with the server's message.
 */
@Composable
fun PasswordDialog(
    onChangePassword: suspend (current: String, new: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Tied to this composition, so a change still running is cancelled if the dialog leaves the
    // screen.
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    // A single flag for all three fields, so the toggle on any field reveals or hides all three at
    // once.
    val visible = remember { mutableStateOf(false) }
    // Set only inside the launched coroutine and drives the button's loading state.
    val saving = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Both texts are read here because stringResource is composable and cannot be called from
    // onClick or the coroutine.
    val mismatch = stringResource(R.string.password_mismatch)
    val changeError = stringResource(R.string.password_change_error)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (done.value) R.string.password_changed_title else R.string.password_change_title)) },
        text = {
            if (done.value) {
                Text(stringResource(R.string.password_changed_body))
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(MakiSpacing.s)) {
                    PasswordField(current, R.string.password_current, visible, error)
                    PasswordField(next, R.string.password_new, visible, error)
                    PasswordField(repeat, R.string.password_new_repeat, visible, error)
                    // Shown under the fields until any edit clears it through PasswordField.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            }
        },
        confirmButton = {
            if (done.value) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.sessions_close)) }
            } else {
                // Enabled only when all three fields are non-empty; whether the new pair matches
                // is checked on click, not here.
                MakiPrimaryButton(
                    text = stringResource(R.string.password_change_action),
                    enabled = current.value.isNotEmpty() && next.value.isNotEmpty() && repeat.value.isNotEmpty(),
                    loading = saving.value,
                    onClick = {
                        if (next.value != repeat.value) {
                            // A mismatch sets the error and returns without launching, so
                            // onChangePassword is not called.
                            error.value = mismatch
                        } else {
                            scope.launch {
                                saving.value = true
                                error.value = null
                                try {
                                    // A refusal arrives as a thrown exception; its message is
                                    // shown, or changeError when it has none.
                                    onChangePassword(current.value, next.value)
                                    // Only reached when the call returns, so the confirmation view
                                    // appears only after a successful change.
                                    done.value = true
                                } catch (e: Exception) {
                                    error.value = e.message ?: changeError
                                } finally {
                                    // Runs on success and failure alike, so the button never stays
                                    // in its loading state.
                                    saving.value = false
                                }
                            }
                        }
                    },
                )
            }
        },
        dismissButton = {
            if (!done.value) TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/**
 * Each keystroke also clears error, so a mismatch or server message disappears as soon as the user
 * types.
 */
@Composable
private fun PasswordField(value: MutableState<String>, label: Int, visible: MutableState<Boolean>, error: MutableState<String?>) {
    // Masked with PasswordVisualTransformation unless the shared visible flag is set.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it; error.value = null },
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { PasswordVisibilityToggle(visible) },
        modifier = Modifier.fillMaxWidth(),
    )
}
