/*
 * Sends a guardian invite for the trimmed contact and holds guardianBusy true while the request
 * runs. It reports success, or the failure message, through notice, and a success also closes the
 * invite.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository

internal suspend fun chatTabGuardianInvite(
    guardianBusy: MutableState<Boolean>,
    repository: AuthRepository,
    guardianContact: MutableState<String>,
    notice: MutableState<String?>,
    showGuardianInvite: MutableState<Boolean>,
) {
    guardianBusy.value = true
    runCatching { repository.guardianInvite(guardianContact.value.trim()) }
        .onSuccess {
            notice.value = "Código enviado a tu tutor"
            showGuardianInvite.value = false
        }
        .onFailure { notice.value = it.message ?: "No se pudo invitar al tutor" }
    // Reset after either outcome so the buttons enable again.
    guardianBusy.value = false
}
