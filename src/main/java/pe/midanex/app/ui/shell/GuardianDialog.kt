/*
 * Shows a dialog in which a minor links to, confirms or leaves an adult guardian, and in which an
 * adult accepts requests or codes and edits each minor's permissions. GuardianDialog keeps all UI
 * state in remembered MutableState holders. It hands them, with its coroutine scope, to reload and
 * to the action helpers, whose coroutines write results back so recomposition shows them. On first
 * composition a LaunchedEffect calls reload, which fills the GuardianMeDto that decides which
 * sections appear. The private composables only render what they receive, and MinorCard turns each
 * switch flip into a copied policy that it passes up.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import pe.midanex.app.data.AuthException
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GuardianMeDto
import pe.midanex.app.data.GuardianNoticeDto
import pe.midanex.app.data.GuardianPersonDto
import pe.midanex.app.data.GuardianPolicyDto
import pe.midanex.app.ui.components.MakiPrimaryButton

/** Loads the guardian state, and for an adult the notices history; each guardian action ends with it. */
internal fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    repository: AuthRepository,
    me: MutableState<GuardianMeDto?>,
    error: MutableState<String?>,
    notices: MutableState<List<GuardianNoticeDto>>,
) {
    // The work is launched in the caller's scope, so the function returns at once and callers see
    // progress only through loading, me, error and notices changing.
    scope.launch {
        // loading is set before the request and cleared after either branch, so the dialog shows
        // only a spinner for the whole round trip.
        loading.value = true
        // Any exception from guardianMe goes to onFailure below rather than escaping the
        // coroutine.
        runCatching { repository.guardianMe() }
            .onSuccess {
                // A successful load replaces the whole state and clears an earlier error, so a
                // retry after a failure leaves no stale error on screen.
                me.value = it
                error.value = null
                // El menor nunca ve el historial de avisos.
                if (!it.minor) {
                    // The notices request is wrapped on its own. If it fails, notices becomes an
                    // empty list while me stays loaded, so the history section simply disappears.
                    // For a minor, notices is left untouched.
                    notices.value = runCatching { repository.guardianNotices().notices }.getOrDefault(emptyList())
                }
            }
            .onFailure {
                // msg holds a Boolean: true only for an AuthException whose code text contains
                // "404", such as a code of "404", which picks the "coming soon" message. Any other
                // failure, including a non-AuthException, shows the exception message or the
                // generic fallback.
                val msg = (it as? AuthException)?.code?.contains("404") == true
                error.value = if (msg) "La vinculación con tutores se activará muy pronto." else (it.message ?: "No se pudo cargar la información")
            }
        loading.value = false
    }
}

/**
 * Renders the guardian dialog from the loaded state: the minor flag, guardian, pending list,
 * minorDetails and notices decide which sections appear. Tapping outside and the Continuar button
 * both call onDismiss.
 */
@Composable
fun GuardianDialog(repository: AuthRepository, onDismiss: () -> Unit) {
    // Coroutines launched from this scope are cancelled when the dialog leaves composition, so
    // requests started here do not outlive it.
    val scope = rememberCoroutineScope()
    // loading starts true so the first frame shows the spinner instead of the "no data" text
    // before reload has run.
    val loading = remember { mutableStateOf(true) }
    // busy is separate from loading. Here it is only read, to disable every action button and
    // switch while keeping the content visible, and it is handed to each action helper.
    val busy = remember { mutableStateOf(false) }
    val me = remember { mutableStateOf<GuardianMeDto?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // notice holds a message drawn in the primary colour, kept apart from error so both can show
    // at once.
    val notice = remember { mutableStateOf<String?>(null) }
    val contact = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // shareCode is written only by code it is passed to, the invite helper. Once non-null, the
    // code and its instructions appear above the sections.
    val shareCode = remember { mutableStateOf<String?>(null) }
    val notices = remember { mutableStateOf<List<GuardianNoticeDto>>(emptyList()) }

    // Keyed on Unit, the effect runs once each time the dialog enters composition. reload launches
    // its own coroutine in scope, so the effect's coroutine finishes almost at once.
    LaunchedEffect(Unit) { reload(scope, loading, repository, me, error, notices) }

    // Read once per recomposition so every branch below uses the same snapshot. While it is null,
    // the title falls back to the adult wording.
    val state = me.value
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (state?.minor == true) "Mis padres/apoderados" else "Mis hijos/representados") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // While loading is true only the spinner shows, and the error, notice, share code
                // and every section stay hidden until it returns to false.
                when {
                    loading.value -> CircularProgressIndicator()
                    else -> {
                        error.value?.let {
                            Text(it, color = MaterialTheme.colorScheme.error)
                            Spacer(Modifier.height(8.dp))
                        }
                        notice.value?.let {
                            Text(it, color = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.height(8.dp))
                        }
                        shareCode.value?.let {
                            Text("Código para tu tutor: $it", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            Text(
                                "Dile este código en persona. Tu tutor lo escribe en Maki Maki, en “Mis hijos/representados”. Vence en 10 minutos.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        if (state == null) {
                            Text("Sin datos de vinculación por ahora.")
                        } else {
                            // The empty-state hint shows only for an adult with no guardian, no
                            // pending requests and no minors. A minor with nothing linked skips it
                            // and sees the invite section further down instead.
                            if (state.guardian == null && !state.minor && state.pending.isEmpty() && state.minorDetails.isEmpty()) {
                                Text(
                                    "Nadie te ha vinculado todavía. Pide a tu hijo o representado que envíe la solicitud desde su cuenta.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            state.guardian?.let { guardian ->
                                SectionTitle("Tu tutor")
                                PersonRow(guardian)
                                (guardian.linkedAt?.take(10))?.let {
                                    Text("Vinculado desde: $it", style = MaterialTheme.typography.bodySmall)
                                }
                                state.policy?.let { PolicySummary(it) }
                                TutorPermissions()
                                // Until the minor confirms, the dialog offers confirm or reject,
                                // and afterwards only self-unlinking. Each button builds a helper
                                // object holding the guardian and all state holders, then invokes
                                // it inside a new coroutine.
                                if (!state.confirmed) {
                                    Spacer(Modifier.height(8.dp))
                                    Text("¿Es tu tutor?", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
                                    Text(
                                        "Revisa que sea tu papá, mamá o apoderado real. Si no lo reconoces, desvincula ahora mismo.",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    MakiPrimaryButton(
                                        text = "Sí, es mi tutor",
                                        enabled = !busy.value,
                                        onClick = {
                                            scope.launch { ConfirmGuardian(repository, guardian, scope, loading, me, error, busy, notices, notice)() }
                                        },
                                    )
                                    TextButton(
                                        enabled = !busy.value,
                                        onClick = {
                                            scope.launch { RejectGuardian(repository, guardian, scope, loading, me, error, busy, notices, notice)() }
                                        },
                                    ) { Text("No lo conozco / no soy yo") }
                                } else {
                                    // Tutor ya confirmado: el menor puede desvincularse por su cuenta.
                                    Text("Tutor confirmado por ti", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                                    TextButton(
                                        enabled = !busy.value,
                                        onClick = {
                                            scope.launch { UnlinkFromGuardian(repository, guardian, scope, loading, me, error, busy, notices, notice)() }
                                        },
                                    ) { Text("Quiero desvincularme por mi cuenta") }
                                    Text(
                                        "Si te desvinculas pierdes los permisos extra y tu cuenta vuelve a modo exploración. Tu tutor recibirá un aviso al instante.",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // A pending request with a null linkId still shows a Reconocer button,
                            // but tapping it does nothing because the let skips the launch.
                            if (state.pending.isNotEmpty()) {
                                SectionTitle("Solicitudes pendientes")
                                state.pending.forEach { req ->
                                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        Text(req.name ?: "Menor", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                                        TextButton(
                                            enabled = !busy.value,
                                            onClick = {
                                                req.linkId?.let { linkId ->
                                                    scope.launch { acceptGuardianLink(busy, repository, linkId, req, notice, scope, loading, me, error, notices) }
                                                }
                                            },
                                        ) { Text("Reconocer") }
                                    }
                                }
                            }
                            // Every card receives the same state.policy, or a default
                            // GuardianPolicyDto when it is null, so all minors' switches show one
                            // shared policy rather than a per-minor one.
                            if (state.minorDetails.isNotEmpty()) {
                                SectionTitle("Menores a tu cargo")
                                state.minorDetails.forEach { details ->
                                    MinorCard(
                                        details = details,
                                        policy = state.policy ?: GuardianPolicyDto(),
                                        disabledAll = busy.value,
                                        onUpdate = { updated ->
                                            scope.launch { saveGuardianPolicy(busy, repository, details, updated, notice, scope, loading, me, error, notices) }
                                        },
                                        onRemove = {
                                            scope.launch { revokeGuardianLink(busy, repository, details, notice, scope, loading, me, error, notices) }
                                        },
                                    )
                                }
                            }
                            // The invite section appears only for a minor who has no guardian yet.
                            if (state.minor && state.guardian == null) {
                                SectionTitle("Vincular a un adulto")
                                Text(
                                    "Escribe el celular o correo de tu papá, mamá o apoderado. Si ya usa Maki Maki, le llegará un aviso; dile el código en persona para que lo escriba en su cuenta. Nunca se lo des a un desconocido.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Spacer(Modifier.height(8.dp))
                                OutlinedTextField(
                                    value = contact.value,
                                    onValueChange = { if (it.length <= 120) contact.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Celular o correo de tu tutor") },
                                    singleLine = true,
                                )
                                Spacer(Modifier.height(8.dp))
                                MakiPrimaryButton(
                                    text = if (busy.value) "Enviando..." else "Enviar invitación",
                                    enabled = !busy.value && contact.value.trim().length >= 6,
                                    onClick = {
                                        scope.launch { inviteGuardian(busy, repository, contact, shareCode, notice, scope, loading, me, error, notices) }
                                    },
                                )
                            }
                            // The history is shown only to adults. reload never fetches it for a
                            // minor, and this check also hides any list left from an earlier load.
                            if (!state.minor && notices.value.isNotEmpty()) {
                                SectionTitle("Avisos")
                                Text(
                                    "Aquí queda registro de todo lo que pasa con tus vinculaciones, incluido si el menor cierra el vínculo.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                notices.value.forEach { n ->
                                    Text("${noticeLabel(n.action)} · ${n.minorName}", style = MaterialTheme.typography.bodySmall)
                                    (n.at?.take(16)?.replace('T', ' '))?.let {
                                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                            if (!state.minor) {
                                SectionTitle("Tengo un código")
                                Text("Si el menor te dio un código, escríbelo aquí.", style = MaterialTheme.typography.bodySmall)
                                OutlinedTextField(
                                    value = code.value,
                                    onValueChange = { value -> code.value = value.filter { it.isDigit() }.take(6) },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Código (6 dígitos)") },
                                    singleLine = true,
                                )
                                Spacer(Modifier.height(8.dp))
                                MakiPrimaryButton(
                                    text = if (busy.value) "Aceptando..." else "Aceptar vínculo",
                                    enabled = !busy.value && code.value.length == 6,
                                    onClick = {
                                        scope.launch { AcceptGuardianCode(repository, code, scope, loading, me, error, busy, notices, notice)() }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Continuar") } },
    )
}

/**
 * Draws a section header: a 12 dp gap, the title, then a divider with 4 dp vertical padding.
 */
@Composable
private fun SectionTitle(text: String) {
    Spacer(Modifier.height(12.dp))
    Text(text, style = MaterialTheme.typography.titleSmall)
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
private fun PersonRow(p: GuardianPersonDto) {
    // The name falls back to the contact, then to "Sin nombre". A person with only a contact
    // therefore shows it twice, as the name and again on the "Contacto:" line.
    Text(p.name ?: p.contact ?: "Sin nombre", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    p.contact?.let { Text("Contacto: $it", style = MaterialTheme.typography.bodySmall) }
    p.tier?.let { Text("Nivel del menor: $it", style = MaterialTheme.typography.bodySmall) }
    p.ageBand?.let { Text("Rango de edad: $it", style = MaterialTheme.typography.bodySmall) }
}

// Alcance de tutor: qué puede y qué no puede hacer.
@Composable
private fun TutorPermissions() {
    // This text is fixed and never reads the policy. PolicySummary is what shows the guardian's
    // current settings.
    Text(
        "Lo que tu tutor puede hacer: ver tu nivel de cuenta y tu rango de edad; activar el modo seguro y " +
            "decidir si puedes recibir contactos nuevos, publicar estados o hacer llamadas; aceptar o cerrar el " +
            "vínculo. No puede leer tus mensajes ni ver tus conversaciones.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

// Etiquetas legibles para el historial de avisos.
private fun noticeLabel(action: String): String = when (action) {
    "guardian_invited" -> "Te envió una solicitud de tutor"
    "guardian_approved" -> "Aceptaste el vínculo"
    "guardian_confirmed_by_minor" -> "El menor confirmó el vínculo"
    "guardian_rejected_by_minor" -> "El menor no reconoció el vínculo"
    "guardian_policy_updated" -> "Cambiaste sus permisos"
    "guardian_revoked" -> "Cerraste el vínculo"
    "guardian_revoked_by_minor" -> "El menor cerró el vínculo"
    else -> action
}

/**
 * Renders the four policy flags as one line, each as activado/desactivado or sí/no.
 */
@Composable
private fun PolicySummary(p: GuardianPolicyDto) {
    Text(
        "Modo seguro: ${if (p.safeMode) "activado" else "desactivado"} · " +
            "Contactos nuevos: ${if (p.allowNewContacts) "sí" else "no"} · " +
            "Estados: ${if (p.allowStatus) "sí" else "no"} · " +
            "Llamadas: ${if (p.allowCalls) "sí" else "no"}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Draws one minor's card with four switches and an unlink button. The card keeps no state of its
 * own, so a switch moves only when the caller passes in a new policy.
 */
@Composable
private fun MinorCard(
    details: GuardianPersonDto,
    policy: GuardianPolicyDto,
    disabledAll: Boolean,
    onUpdate: (GuardianPolicyDto) -> Unit,
    onRemove: () -> Unit,
) {
    Text(details.name ?: "Menor", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    // Missing tier and age band fall back to the literal labels "social" and "minor".
    Text("Nivel: ${details.tier ?: "social"} · Edad: ${details.ageBand ?: "minor"}", style = MaterialTheme.typography.bodySmall)
    if (!details.confirmed) {
        Text("Esperando que el menor confirme el vínculo", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    (details.linkedAt?.take(10))?.let {
        Text("Vinculado desde: $it", style = MaterialTheme.typography.bodySmall)
    }
    // Each switch sends a copy with one field changed. Turning on "Permitir llamadas" when
    // allowCalls is false sends policy.copy(allowCalls = true), with the other three flags kept.
    PolicySwitch("Modo seguro", policy.safeMode, disabledAll) { onUpdate(policy.copy(safeMode = it)) }
    PolicySwitch("Permitir contactos nuevos", policy.allowNewContacts, disabledAll) { onUpdate(policy.copy(allowNewContacts = it)) }
    PolicySwitch("Permitir estados", policy.allowStatus, disabledAll) { onUpdate(policy.copy(allowStatus = it)) }
    PolicySwitch("Permitir llamadas", policy.allowCalls, disabledAll) { onUpdate(policy.copy(allowCalls = it)) }
    // disabledAll also disables unlinking, so no action can start while another is busy.
    TextButton(enabled = !disabledAll, onClick = onRemove) {
        Text("Desvincular", color = MaterialTheme.colorScheme.error)
    }
    HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
}

/**
 * The weighted label takes all spare width, which pushes every switch to the right edge. The
 * disabled flag is inverted into the switch's enabled parameter.
 */
@Composable
private fun PolicySwitch(label: String, checked: Boolean, disabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = !disabled)
    }
}
