/*
 * Primary button that starts the guardian invite in the caller's coroutine scope and shows
 * "Enviando..." while guardianBusy is set. Its click launches chatTabGuardianInvite, which sets
 * the busy flag, the notice and the dialog's closing.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.ui.components.MakiPrimaryButton

@Composable
internal fun ChatTabInviteButton(
    scope: CoroutineScope,
    repository: AuthRepository,
    guardianBusy: MutableState<Boolean>,
    guardianContact: MutableState<String>,
    notice: MutableState<String?>,
    showGuardianInvite: MutableState<Boolean>,
) {
    val label = if (guardianBusy.value) "Enviando..." else "Enviar código"
    // Keyed on scope and repository only, so the state holders stay the ones captured when those
    // keys last changed.
    val onClick: () -> Unit = remember(scope, repository) {
        {
            scope.launch {
                chatTabGuardianInvite(guardianBusy, repository, guardianContact, notice, showGuardianInvite)
            }
        }
    }
    // Enabled only when idle and the contact has at least 6 characters
    MakiPrimaryButton(
        label,
        onClick,
        enabled = !guardianBusy.value && guardianContact.value.trim().length >= 6,
    )
}
