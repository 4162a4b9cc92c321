/*
 * Runs the incoming-call flow on two effects keyed on the answered call. While activeCall is null,
 * a poll fills incoming. Answering swaps incoming for activeCall, which stops that poll and starts
 * pollCallStatus for the new call id. The ringing dialog, the notice dialog for a failed answer
 * and CallOverlay all read the same remembered states. Clearing activeCall when the overlay closes
 * starts the poll again.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.CallDto

/**
 * The shell's overlay for 1:1 calls that reach this user: while no call is on, it asks the server every 3 seconds
 * for a call ringing for me and shows it; answering puts the call over everything ([CallOverlay]) until either side
 * hangs up. Calls this user starts are shown by the chats tab.
 */
@Composable
fun CallHost(repository: AuthRepository) {
    val scope = rememberCoroutineScope()
    val incoming = remember { mutableStateOf<CallDto?>(null) }
    val activeCall = remember { mutableStateOf<CallCredentialsDto?>(null) }
    val groupCallActive = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }

    // The key flips when a call is answered or closed, so the loop is cancelled while a call is on
    // and relaunched once activeCall is null again.
    LaunchedEffect(activeCall.value == null) {
        while (activeCall.value == null) {
            val call = repository.callActive()?.call
            // Any other result clears incoming, null included. So a caller who hangs up, or a call
            // this user placed, drops the dialog within one 3-second round.
            incoming.value = call?.takeIf { it.status == "ringing" && !it.mine }
            delay(3_000)
        }
    }
    LaunchedEffect(activeCall.value?.call?.id) { pollCallStatus(activeCall, groupCallActive, repository) }

    // onDismissRequest does nothing, so back or an outside tap cannot close the dialog; only
    // Contestar or Rechazar can.
    incoming.value?.let { call ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Llamada entrante") },
            text = { Text("${call.peer.displayName} · ${if (call.kind == "video") "Videollamada" else "Llamada de voz"}") },
            confirmButton = {
                TextButton(enabled = !busy.value, onClick = {
                    scope.launch {
                        // busy disables both buttons until the request returns, so a second accept
                        // or a reject cannot follow the first tap.
                        busy.value = true
                        runCatching { repository.callAccept(call.id) }
                            .onSuccess { activeCall.value = it }
                            .onFailure { notice.value = it.message ?: "No se pudo contestar la llamada" }
                        // This is cleared whether or not answering worked. If it failed and the
                        // call still rings, the next poll shows the dialog again.
                        incoming.value = null
                        busy.value = false
                    }
                }) { Text("Contestar") }
            },
            dismissButton = {
                TextButton(enabled = !busy.value, onClick = {
                    scope.launch {
                        busy.value = true
                        // The outcome is not checked; the dialog closes either way.
                        runCatching { repository.callReject(call.id) }
                        incoming.value = null
                        busy.value = false
                    }
                }) { Text("Rechazar") }
            },
        )
    }
    notice.value?.let { text ->
        AlertDialog(
            onDismissRequest = { notice.value = null },
            text = { Text(text) },
            confirmButton = { TextButton(onClick = { notice.value = null }) { Text("Aceptar") } },
        )
    }
    // onClosed resets activeCall to null, which relaunches the ringing poll above.
    activeCall.value?.let { session ->
        CallOverlay(
            session = session,
            onEnd = { scope.launch { endCall(repository, session) } },
            onClosed = { activeCall.value = null },
        )
    }
}
