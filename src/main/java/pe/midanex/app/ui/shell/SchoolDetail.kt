/*
 * Keeps the state of a school screen and draws its detail view. The suspend and launcher helpers
 * take MutableState holders and a CoroutineScope, set busy, clear error and notice, call
 * AuthRepository, then write either fresh data or a Spanish message. After a server call,
 * replaceSchool merges the returned SchoolDto into the cached list by id. Multi-select picks are
 * kept as comma-separated strings, handled by pickedSet and togglePick, and createClassrooms
 * parses them into sorted grades and sections. SchoolDetailBody holds no state: it works out
 * permissions from myRole and status and sends every action to a callback.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthException
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolChildDto
import pe.midanex.app.data.SchoolClassroomDto
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.data.SchoolGroupDto
import pe.midanex.app.ui.components.MakiListRow
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.MakiSecondaryButton
import pe.midanex.app.ui.components.MakiSectionHeader
import pe.midanex.app.ui.components.MakiStatusChip
import pe.midanex.app.ui.components.MakiTile
import pe.midanex.app.ui.components.MakiTileGrid
import pe.midanex.app.ui.components.MakiTonalButton
import pe.midanex.app.ui.theme.MakiSpacing

// ---------------------------------------------------------------------------
// Data loading — children and groups failures degrade to an empty list
// ---------------------------------------------------------------------------

internal suspend fun reloadSchools(
    repo: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    schools: MutableState<List<SchoolDto>>,
    children: MutableState<List<SchoolChildDto>>,
    groups: MutableState<List<SchoolGroupDto>>,
) {
    // busy is raised before the try and lowered in finally, so a failed load never leaves the
    // screen stuck in its loading state.
    busy.value = true
    error.value = null
    try {
        // Only a failure of this call reaches the catch. If it throws, the next two lines never
        // run, so children and groups keep their previous values.
        schools.value = repo.schoolsMine()
        // runCatching turns any failure of the children or groups request into an empty list. The
        // schools already loaded stay shown and no error is set for these two.
        children.value = runCatching { repo.schoolChildren() }.getOrDefault(emptyList())
        groups.value = runCatching { repo.schoolGroupsMine() }.getOrDefault(emptyList())
    } catch (e: Exception) {
        // The fallback text is used only when the exception carries no message.
        error.value = e.message ?: "No se pudieron cargar tus colegios"
    } finally {
        busy.value = false
    }
}

/** Replaces the school with the same id in the list. */
internal fun replaceSchool(
    schools: MutableState<List<SchoolDto>>,
    updated: SchoolDto,
) {
    // List order is kept. If no entry has the id, the list is unchanged; if several share it, all
    // of them are replaced.
    schools.value = schools.value.map { if (it.id == updated.id) updated else it }
}

internal fun openSchool(
    scope: CoroutineScope,
    selectedId: MutableState<String?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    groups: MutableState<List<SchoolGroupDto>>,
    repo: AuthRepository,
    busy: MutableState<Boolean>,
    schools: MutableState<List<SchoolDto>>,
    school: SchoolDto,
) {
    // Selection, message clearing and emptying groups happen at once, before the coroutine starts.
    // The cached school shows immediately, without groups left over from the previously opened
    // school.
    selectedId.value = school.id
    error.value = null
    notice.value = null
    groups.value = emptyList()
    scope.launch {
        // Refresh the school from the API; show what we have meanwhile.
        busy.value = true
        try {
            // On success the fetched school replaces the cached copy. On failure the cached copy
            // stays visible with the error.
            replaceSchool(schools, repo.schoolGet(school.id))
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo abrir el colegio"
        } finally {
            busy.value = false
        }
    }
}

internal fun submitSchool(
    scope: CoroutineScope,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    schools: MutableState<List<SchoolDto>>,
    school: SchoolDto,
) {
    scope.launch {
        busy.value = true; error.value = null; notice.value = null
        try {
            // The submit call returns the updated school, and it is swapped in directly so the
            // status chip changes without a second request.
            val updated = repository.schoolSubmit(school.id)
            replaceSchool(schools, updated)
            // The notice is set only after the swap succeeds. Any exception skips it and shows the
            // error instead.
            notice.value = "Enviado a revisión. Te avisamos cuando el colegio quede activo."
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo enviar a revisión"
        } finally { busy.value = false }
    }
}

// "1,2,5" → conjunto de valores. Tolera espacios sueltos y comas de más.
internal fun pickedSet(s: String): Set<String> =
    s.split(',').map { it.trim() }.filter { it.isNotBlank() }.toSet()

// Activa/desactiva un valor en la lista separada por comas.
internal fun togglePick(current: String, value: String): String {
    // toMutableSet keeps insertion order, so toggling adds a new value at the end. For example,
    // "1,3" toggled with "2" gives "1,3,2", and toggled with "3" gives "1" because add returns
    // false and the value is removed.
    val set = pickedSet(current).toMutableSet()
    if (!set.add(value)) set.remove(value)
    return set.joinToString(",")
}

internal fun createClassrooms(
    scope: CoroutineScope,
    level: MutableState<String>,
    error: MutableState<String?>,
    gradePicks: MutableState<String>,
    sectionPicks: MutableState<String>,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    schools: MutableState<List<SchoolDto>>,
    showAddClassroom: MutableState<Boolean>,
    school: SchoolDto,
) {
    // Only the two exact display labels map to a level code. Any other value, including an empty
    // one, gives null.
    val levelCode = when (level.value) {
        "Secundaria" -> "secundaria"
        "Primaria" -> "primaria"
        else -> null
    }
    // The checks in this function return before anything is launched, so a validation failure sets
    // only error and never touches busy.
    if (levelCode == null) { error.value = "Elige el nivel: primaria o secundaria"; return }
    // Text after a dot is dropped and non-numeric picks are skipped. For example, "3.º,1.º,x"
    // becomes [1, 3].
    val grades = pickedSet(gradePicks.value)
        .mapNotNull { it.substringBefore('.').trim().toIntOrNull() }
        .sorted()
    if (grades.isEmpty()) { error.value = "Marca al menos un grado"; return }
    // Sections are uppercased and sorted, so "b,a" becomes ["A", "B"].
    val sections = pickedSet(sectionPicks.value)
        .map { it.uppercase() }
        .sorted()
    if (sections.isEmpty()) { error.value = "Marca al menos una sección"; return }
    scope.launch {
        busy.value = true; error.value = null; notice.value = null
        try {
            // The result reports which classrooms were created and which were skipped. It is only
            // used for the notice text.
            val result = repository.schoolAddClassrooms(school.id, levelCode, grades, sections)
            // Refresca el colegio desde el backend para incluir las aulas nuevas.
            val fresh = repository.schoolGet(school.id)
            replaceSchool(schools, fresh)
            showAddClassroom.value = false
            gradePicks.value = ""; sectionPicks.value = ""
            // Worked cases: 0 created and 3 skipped gives "Esas 3 aulas ya existían". 1 created
            // and 0 skipped names the classroom. 4 created and 0 skipped gives "4 aulas creadas.",
            // and so does 0 created with 0 skipped, as "0 aulas creadas.". 2 created and 5 skipped
            // falls to the last branch, which lists only the first 4 skipped names.
            notice.value = when {
                result.created.isEmpty() && result.skipped.isNotEmpty() ->
                    "Esas ${result.skipped.size} aulas ya existían: no se creó ninguna."
                result.skipped.isEmpty() && result.created.size == 1 ->
                    "Aula ${result.created.first().name} creada."
                result.skipped.isEmpty() -> "${result.created.size} aulas creadas."
                else -> "${result.created.size} aulas creadas · " +
                    "${result.skipped.size} ya existían (${result.skipped.take(4).joinToString(", ")})."
            }
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudieron crear las aulas"
        } finally { busy.value = false }
    }
}

// Removes a classroom from the school and refreshes the school and the dialog state.
// When the backend reports CLASSROOM_NOT_EMPTY, the classroom is archived instead,
// which keeps its attendance and history.
internal fun removeClassroom(
    scope: kotlinx.coroutines.CoroutineScope,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    schools: MutableState<List<SchoolDto>>,
    classroomToRemove: MutableState<SchoolClassroomDto?>,
    classroomForCourses: MutableState<SchoolClassroomDto?>,
    school: SchoolDto,
    classroom: SchoolClassroomDto,
) {
    scope.launch {
        busy.value = true; error.value = null; notice.value = null
        try {
            // If the removal throws, none of the following steps run, so the dialogs stay open and
            // no notice appears.
            repository.schoolRemoveClassroom(classroom.id)
            replaceSchool(schools, repository.schoolGet(school.id))
            // Clearing both holders closes the removal confirmation and any course view still
            // pointing at the removed classroom.
            classroomToRemove.value = null
            classroomForCourses.value = null
            notice.value = "${classroom.name} se quitó del colegio."
        } catch (e: AuthException) {
            // Only this exact error code switches to archiving. Any other AuthException code shows
            // its message like a plain failure.
            if (e.code == "CLASSROOM_NOT_EMPTY") {
                // Archiving runs inside the catch block. Its failure is reported through error and
                // is not rethrown, so finally still lowers busy.
                runCatching { repository.schoolArchiveClassroom(classroom.id) }
                    .onSuccess {
                        // A failed refresh after a successful archive sets error but does not stop
                        // the dialogs from closing or the archived notice from being set, so error
                        // and notice can both be shown.
                        runCatching { replaceSchool(schools, repository.schoolGet(school.id)) }
                            .onFailure { error.value = it.message ?: "No se pudo actualizar el colegio" }
                        classroomToRemove.value = null
                        classroomForCourses.value = null
                        notice.value = "${classroom.name} quedó archivada: su asistencia y su historial se conservan."
                    }
                    .onFailure { error.value = it.message ?: "No se pudo archivar el aula" }
            } else {
                error.value = e.message ?: "No se pudo quitar el aula"
            }
        } catch (e: Exception) {
            // This clause comes after the AuthException clause, so the error-code check gets the
            // first look.
            error.value = e.message ?: "No se pudo quitar el aula"
        } finally {
            busy.value = false
        }
    }
}

/** Detalle de un colegio: estado, aulas, asistencia, grupos y acciones. */
@Composable
internal fun SchoolDetailBody(
    dto: SchoolDto,
    busy: Boolean,
    addingClassrooms: Boolean,
    formText: String,
    onFormText: (String) -> Unit,
    formGrades: Set<String>,
    onFormGrades: (String) -> Unit,
    formSections: Set<String>,
    onFormSections: (String) -> Unit,
    onSubmitForReview: () -> Unit,
    onAddClassrooms: () -> Unit,
    onFormAction: () -> Unit,
    onBack: () -> Unit,
    onAddMultiClassroom: () -> Unit = {},
    onHorario: () -> Unit = {},
    onReactivateClassroom: (SchoolClassroomDto) -> Unit = {},
    onBackToSchools: () -> Unit,
    groups: List<SchoolGroupDto> = emptyList(),
    onPrepareGroups: () -> Unit = {},
    onOpenGroup: (String) -> Unit = {},
    onOpenClassroom: (SchoolClassroomDto) -> Unit = {},
    onAttendanceQr: () -> Unit = {},
) {
    // A null role counts as an editor, the same as "owner". Any other role sees the read-only
    // texts and loses the edit controls.
    val canEdit = dto.myRole == null || dto.myRole == "owner"
    val isCommittee = dto.myRole == "committee"
    val isActive = dto.status == "active"
    // Submitting is offered only to editors, and only while the school is in draft or rejected
    // status.
    val canSubmit = canEdit && (dto.status == "draft" || dto.status == "rejected")
    // ── Header de status ───────────────────────────────────────────────
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                "RUC ${dto.ruc}",
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(MakiSpacing.xs))
            // The count chooses singular or plural: 1 gives "1 aula" and 0 gives "0 aulas".
            Text(
                "${if (dto.classroomCount == 1) "1 aula" else "${dto.classroomCount} aulas"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.width(MakiSpacing.s))
        MakiStatusChip(statusLabel(dto.status), tone = statusTone(dto.status))
    }
    // Only draft and pending show an explanatory line. Every other status shows none here.
    when (dto.status) {
        "draft" -> {
            Spacer(Modifier.height(MakiSpacing.s))
            Text(
                "Borrador: las aulas ya se pueden crear; se activa al enviarlo a revisión.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        "pending" -> {
            Spacer(Modifier.height(MakiSpacing.s))
            Text(
                "En revisión: se activa cuando Maki Maki valide el RUC.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // The rejection reason is shown whenever it is non-null, whatever the current status.
    dto.rejectReason?.let { reason ->
        Spacer(Modifier.height(MakiSpacing.s))
        Text(
            "Motivo del rechazo: $reason",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // ── 1. Enviar a revisión (solo quien edita, en draft/rejected) ─────
    if (canSubmit) {
        Spacer(Modifier.height(MakiSpacing.l))
        // While busy, the button is both disabled and shown loading, so a second submit cannot
        // start.
        MakiPrimaryButton(
            "Enviar a revisión",
            onClick = onSubmitForReview,
            enabled = !busy,
            loading = busy,
        )
    }
    // ── 2. Aulas ───────────────────────────────────────────────────────
    Spacer(Modifier.height(MakiSpacing.xl))
    MakiSectionHeader(
        "Aulas",
        subtitle = if (canEdit) {
            "Un aula es un grado y una sección (3.º A). Créalas desde el borrador; los alumnos se inscriben después con la web o con códigos. Si un grado no existe en el colegio, no lo crees. Toca un aula para abrir sus cursos."
        } else {
            "Estas son las aulas del colegio donde participas. Toca una para abrir sus cursos."
        },
    )
    Spacer(Modifier.height(MakiSpacing.s))
    // "Archivada" es un borrado lógico que preserva el historial.
    val activeClassrooms = dto.classrooms.filter { it.status != "archived" }
    val archivedClassrooms = dto.classrooms.filter { it.status == "archived" }
    if (activeClassrooms.isEmpty()) {
        Text(
            "Sin aulas todavía.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        // Agrupar aulas por nivel, mostrando primaria antes que los demás.
        val byLevel = activeClassrooms.groupBy { it.level.ifBlank { "otros" } }
        // sortedBy is stable, so "primaria" goes first and the other levels keep the order in
        // which groupBy first met them. For example, [secundaria, primaria, otros] becomes
        // [primaria, secundaria, otros].
        val orderedLevels = byLevel.keys.sortedBy { if (it == "primaria") 0 else 1 }
        orderedLevels.forEachIndexed { idx, level ->
            if (idx > 0) Spacer(Modifier.height(MakiSpacing.m))
            // Tile por aula: al tocarla se abre el aula.
            MakiTileGrid(
                tiles = byLevel[level].orEmpty().map { c ->
                    MakiTile(
                        label = c.name,
                        onClick = { onOpenClassroom(c) },
                    )
                },
                sectionTitle = levelLabel(level),
            )
        }
    }
    // Archived classrooms and their restore buttons appear only to editors. Other roles never see
    // them.
    if (canEdit && archivedClassrooms.isNotEmpty()) {
        Spacer(Modifier.height(MakiSpacing.m))
        MakiSectionHeader(
            "${archivedClassrooms.size.let { if (it == 1) "1 aula archivada" else "$it aulas archivadas" }}",
            subtitle = "Una aula con alumnos no se borra: se archiva. Deja de aparecer en los listados, en la asistencia y en los cursos, y su historial se conserva. Puedes devolverla al listado.",
        )
        Spacer(Modifier.height(MakiSpacing.s))
        archivedClassrooms.forEachIndexed { idx, c ->
            if (idx > 0) Spacer(Modifier.height(MakiSpacing.s))
            MakiListRow(
                title = c.name,
                subtitle = "archivada",
                trailing = {
                    MakiSecondaryButton(
                        "Volver al listado",
                        onClick = { onReactivateClassroom(c) },
                        enabled = !busy,
                    )
                },
            )
        }
    }
    Spacer(Modifier.height(MakiSpacing.m))
    if (canEdit) {
        // While the form is open it replaces these three buttons, so the form is the only way
        // back, through onBack.
        if (!addingClassrooms) {
            MakiSecondaryButton("Agregar aulas", onAddClassrooms)
            Spacer(Modifier.height(MakiSpacing.s))
            MakiTonalButton(
                "Curso en varias aulas",
                onAddMultiClassroom,
                enabled = !busy,
            )
            Spacer(Modifier.height(MakiSpacing.s))
            MakiTonalButton(
                "Horario de entrada",
                onHorario,
                enabled = !busy,
            )
        } else {
            // The arguments are positional, so their order must follow AddClassroomsForm's
            // parameter order.
            AddClassroomsForm(
                formText,
                onFormText,
                formGrades,
                onFormGrades,
                formSections,
                onFormSections,
                busy,
                onBack,
                onFormAction,
            )
        }
    }
    // ── 3. Asistencia (credenciales QR, escáner offline-first) ─────────
    if (canEdit) {
        Spacer(Modifier.height(MakiSpacing.xl))
        MakiSectionHeader(
            "Asistencia",
            subtitle = "Cada alumno tiene una credencial con QR. El escáner de la puerta la lee y marca ingreso o tardanza; también funciona sin internet y sube lo guardado al volver la red. Al escáner se le invita por su número de celular.",
        )
        Spacer(Modifier.height(MakiSpacing.s))
        // Editors always see this section, but the QR entry is offered only for an active school.
        // Other statuses get an explanation instead.
        if (isActive) {
            MakiPrimaryButton(
                "Asistencia por QR",
                onAttendanceQr,
                enabled = !busy,
            )
        } else {
            Text(
                "La asistencia se abre cuando el colegio está activo.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // ── 4. Grupos del colegio (chats por aula) ────────────────────────
    Spacer(Modifier.height(MakiSpacing.xl))
    MakiSectionHeader(
        "Grupos del colegio",
        subtitle = if (canEdit) {
            "Prepara el chat del aula de cada sección: padres, comité, APAFA y cursos. Se actualizan los integrantes cuando cambian los alumnos."
        } else {
            "Aquí verás los grupos de padres, tutores y APAFA cuando dirección los prepare. El chat de tu aula se abre desde el curso: entra al aula y toca «Ver cursos»."
        },
    )
    Spacer(Modifier.height(MakiSpacing.s))
    // The empty-state text depends on the role. Non-editors are pointed to the course chat
    // instead.
    if (groups.isEmpty()) {
        Text(
            if (canEdit) "Sin grupos todavía." else "El chat de tu aula está en el curso.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        SchoolGroupRows(groups, onOpenGroup)
    }
    if (canEdit) {
        Spacer(Modifier.height(MakiSpacing.m))
        // The same callback serves both labels: it prepares groups when there are none and
        // refreshes members when some exist.
        MakiTonalButton(
            if (groups.isEmpty()) "Preparar grupos del aula" else "Actualizar integrantes",
            onPrepareGroups,
            enabled = !busy,
        )
    }
    Spacer(Modifier.height(MakiSpacing.xl))
    // The way back to the school list is shown to every role and is never disabled by busy.
    MakiSecondaryButton(
        "Volver a mis colegios",
        onClick = onBackToSchools,
        icon = Icons.AutoMirrored.Filled.ArrowBack,
    )
}
