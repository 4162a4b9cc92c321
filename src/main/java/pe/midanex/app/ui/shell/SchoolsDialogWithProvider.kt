/*
 * Shows the "Mis colegios" dialog: it loads the parent's schools, children and groups from
 * SchoolsProvider and lets the parent redeem an invite code or register a new school. All loads
 * and actions run as coroutines on one remembered scope and write to shared Compose state (busy,
 * error and the three lists) that the UI reads. Successful create and redeem actions call reload,
 * so the lists always come from the provider again rather than being patched locally. While the
 * create form is open, it replaces the whole dialog.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import pe.midanex.app.data.SchoolChildDto
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.data.SchoolGroupDto
import pe.midanex.app.ui.components.MakiListRow
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.MakiSecondaryButton
import pe.midanex.app.ui.components.MakiSectionHeader
import pe.midanex.app.ui.components.MakiTonalButton
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Diálogo "Mis colegios".
 *
 * El padre: vincularse a un colegio con el código de invitación de 8
 * caracteres que le da su colegio, registrar uno propio si todavía no existe,
 * y abrir cada colegio para ver sus aulas y grupos.
 */
@Composable
fun SchoolsDialog(
    schoolsProvider: SchoolsProvider,
    preselectCode: String? = null,
    onTogglePremium: () -> Unit,
    onDismiss: () -> Unit,
    onOpenSchool: (SchoolDto) -> Unit,
    onOpenGroup: (String) -> Unit,
    onOpenPayments: () -> Unit,
) {
    // Null means "not loaded yet". Only schools being null is treated as loading; children and
    // groups fall back to empty lists further down.
    var schools by remember { mutableStateOf<List<SchoolDto>?>(null) }
    var children by remember { mutableStateOf<List<SchoolChildDto>?>(null) }
    var groups by remember { mutableStateOf<List<SchoolGroupDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    var showInviteForm by remember { mutableStateOf(false) }
    // remember has no key, so preselectCode fills the field only on first composition. A later
    // change to the parameter is ignored.
    var inviteCode by remember { mutableStateOf(preselectCode.orEmpty()) }
    var showCreateForm by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()

    // The three calls run in sequence. If listChildren throws, schools already holds the new list
    // while children and groups keep their old values.
    val reload: () -> Unit = {
        scope.launch {
            error = null
            busy = true
            try {
                schools = schoolsProvider.listSchools()
                children = schoolsProvider.listChildren()
                groups = schoolsProvider.listGroups()
            } catch (e: Exception) {
                // An exception without a message falls back to this fixed text.
                error = e.message ?: "No se pudo cargar tu cuenta."
            } finally {
                busy = false
            }
        }
    }

    // The Unit key makes this run once when the dialog enters composition. It sits above the early
    // return, so opening the create form does not restart it.
    LaunchedEffect(Unit) { reload() }

    if (showCreateForm) {
        CreateSchoolForm(
            busy = busy,
            onCreate = { name, ruc, address, classroomNames ->
                scope.launch {
                    error = null
                    busy = true
                    try {
                        // On failure the form stays open and busy is cleared here. On success busy
                        // stays true until the reload coroutine's finally clears it.
                        schoolsProvider.createSchool(SchoolInput(name, ruc, address, classroomNames))
                        showCreateForm = false
                        reload()
                    } catch (e: Exception) {
                        error = e.message ?: "No se pudo registrar el colegio."
                        busy = false
                    }
                }
            },
            onCancel = { showCreateForm = false },
        )
        // The return skips the full-screen dialog entirely while the form is showing. The
        // remembered state survives, so cancelling returns to the same lists.
        return
    }

    MakiFullScreenDialog(
        title = "Mis colegios",
        subtitle = "Vincúlate a tu colegio y entra al chat de tu aula con tu código de invitación.",
        showTestingNotice = true,
        onTogglePremium = onTogglePremium,
        onDismiss = onDismiss,
    ) {
        if (error != null) {
            // The !! is needed because Kotlin cannot smart-cast a delegated var, even right after
            // the null check.
            ErrorBanner(error!!)
            Spacer(Modifier.height(MakiSpacing.m))
        }

        when {
            // If the first load fails, schools stays null, so the error banner and "Cargando…"
            // appear together until a later reload succeeds.
            schools == null -> {
                Text(
                    text = "Cargando…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            else -> {
                SchoolsListBody(
                    children = children ?: emptyList(),
                    groups = groups ?: emptyList(),
                    schools = schools ?: emptyList(),
                    showInviteForm = showInviteForm,
                    inviteCode = inviteCode,
                    busy = busy,
                    onInviteCodeChange = { inviteCode = it.uppercase() },
                    onRedeemCode = {
                        val code = inviteCode.trim()
                        scope.launch {
                            error = null
                            busy = true
                            try {
                                // The code is captured before launch, so edits made while the
                                // request runs do not change what is sent.
                                val info = schoolsProvider.redeemInviteCode(code)
                                inviteCode = ""
                                showInviteForm = false
                                // Caso B: el código es de una aula, así que el
                                // colegio queda vinculado y el padre entra
                                // directo a su chat.
                                if (info.kind == "classroom" && info.classroomId != null) {
                                    onTogglePremium()
                                }
                                reload()
                            } catch (e: Exception) {
                                error = e.message ?: "Código inválido."
                            } finally {
                                // reload() started its own coroutine. This finally clears busy
                                // right away, and reload then sets and clears busy again on its
                                // own.
                                busy = false
                            }
                        }
                    },
                    onCancelInvite = {
                        showInviteForm = false
                        inviteCode = ""
                        error = null
                    },
                    onOpenInvite = {
                        showInviteForm = true
                        inviteCode = ""
                        error = null
                    },
                    onOpenSchool = onOpenSchool,
                    onOpenGroup = onOpenGroup,
                    onOpenPayments = onOpenPayments,
                    onRegisterSchool = { showCreateForm = true },
                )
            }
        }
    }
}
