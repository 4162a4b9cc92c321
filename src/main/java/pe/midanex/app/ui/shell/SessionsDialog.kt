/*
 * Shows a dialog listing sessions fetched through the suspend onLoad callback, and lets the user
 * revoke them one at a time through onRevoke or fetch the list again. The loading, sessions, error
 * and revoking values are remembered state that recomposes the dialog body when changed. cargar
 * fills the list once on entry through LaunchedEffect and again each time the refresh button is
 * pressed. A successful revoke removes the row from the local list instead of calling onLoad
 * again. Any load or revoke failure shows its message in one shared slot at the bottom.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.SessionDto

@Composable
fun SessionsDialog(
    onLoad: suspend () -> List<SessionDto>,
    onRevoke: suspend (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var sessions by remember { mutableStateOf<List<SessionDto>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var revoking by remember { mutableStateOf<String?>(null) }
    // Both fallback messages are read here because stringResource is composable and cannot be
    // called inside the coroutine catch blocks below.
    val loadError = stringResource(R.string.sessions_load_error)
    val revokeError = stringResource(R.string.sessions_revoke_error)

    // Clears any earlier error before loading, so a stale message disappears on refresh. The
    // finally block turns the spinner off whether onLoad returns or throws. On failure the list
    // keeps its previous contents, and the exception's own message is shown, falling back to
    // loadError only when it is null.
    suspend fun cargar() {
        loading = true
        error = null
        try {
            sessions = onLoad()
        } catch (e: Exception) {
            error = e.message ?: loadError
        } finally {
            loading = false
        }
    }

    // The Unit key makes this run once when the dialog enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { cargar() }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.sessions_title)) },
        confirmButton = {
            TextButton(onClick = { scope.launch { cargar() } }) {
                Text(stringResource(R.string.sessions_refresh))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.sessions_close))
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                // While loading, only the spinner is drawn, so a refresh hides the current list
                // until onLoad finishes.
                when {
                    loading -> CircularProgressIndicator()
                    else -> {
                        Text(
                            stringResource(R.string.sessions_subtitle),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (sessions.isEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Text(stringResource(R.string.sessions_empty))
                        }
                        sessions.forEach { s ->
                            HorizontalDivider(Modifier.padding(vertical = 8.dp))
                            // A session with a null deviceId falls back to the generic
                            // unknown-device label.
                            Text(
                                s.deviceId ?: stringResource(R.string.sessions_device_unknown),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                stringResource(R.string.sessions_created, formatoFecha(s.createdAt)),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                stringResource(R.string.sessions_last_seen, formatoFecha(s.lastSeenAt)),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        // revoking holds the id of the revoke in flight. Because
                                        // every revoke button is enabled only while it is null,
                                        // all of them stay disabled until this call ends.
                                        revoking = s.id
                                        error = null
                                        try {
                                            onRevoke(s.id)
                                            // Drops only the revoked id from the local copy, so
                                            // the row disappears without another round trip. If
                                            // onRevoke throws, this line is skipped and the row
                                            // stays.
                                            sessions = sessions.filter { it.id != s.id }
                                        } catch (e: Exception) {
                                            error = e.message ?: revokeError
                                        } finally {
                                            revoking = null
                                        }
                                    }
                                },
                                enabled = revoking == null,
                            ) {
                                Text(stringResource(R.string.sessions_revoke))
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.sessions_warning),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Drawn after the when block, so an error shows beneath either the spinner or the
                // list. The next load or revoke clears it before it starts.
                error?.let { msg ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        msg,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

// Shortens an ISO timestamp to date and minutes, with a space instead of 'T'.
private fun formatoFecha(iso: String): String {
    // Input shaped like yyyy-MM-ddTHH:mm:ss.SSSZ keeps its first 16 characters, giving yyyy-MM-dd
    // HH:mm. A shorter string is returned whole, with only the T replaced.
    return iso.take(16).replace('T', ' ')
}
