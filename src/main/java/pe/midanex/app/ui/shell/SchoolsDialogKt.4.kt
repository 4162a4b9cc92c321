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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

/** Detalle de un colegio: estado, aulas, asistencia, grupos y acciones. */
@Composable
private fun SchoolDetailBody(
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
    // A null role counts as edit rights, the same as "owner"; any other role sees the read-only
    // texts and no edit actions.
    val canEdit = dto.myRole == null || dto.myRole == "owner"
    val isCommittee = dto.myRole == "committee"
    val isActive = dto.status == "active"
    // Only editors can submit, and only from "draft" or "rejected"; "pending" and "active" hide
    // the button.
    val canSubmit = canEdit && (dto.status == "draft" || dto.status == "rejected")
    // ── Header de status ───────────────────────────────────────────────
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                "RUC ${dto.ruc}",
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(MakiSpacing.xs))
            // Uses dto.classroomCount, not the size of dto.classrooms: 1 gives "1 aula", 0 gives
            // "0 aulas", 3 gives "3 aulas".
            Text(
                "${if (dto.classroomCount == 1) "1 aula" else "${dto.classroomCount} aulas"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.width(MakiSpacing.s))
        MakiStatusChip(statusLabel(dto.status), tone = statusTone(dto.status))
    }
    // Only "draft" and "pending" get an explanation line; other statuses show only the chip.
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
    // The reason shows whenever it is non-null, whatever the status, in the error colour.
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
        // While busy, the button is disabled and shows its loading state, so a second submit
        // cannot start.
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
        // sortedBy is stable and groupBy keeps first-appearance order, so only "primaria" moves up
        // and the rest keep list order. Levels seen as secundaria, primaria, otros show as
        // primaria, secundaria, otros.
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
    // Archived classrooms appear only for editors; other roles never see them or the reactivate
    // action.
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
        // While addingClassrooms is true, the form replaces all three buttons, and onBack is what
        // returns to them.
        if (!addingClassrooms) {
            // This button does not depend on busy, unlike the two below it; it only switches to
            // the form.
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
        // QR attendance opens only for status "active"; in every other status editors get the
        // explanation instead.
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
    // The empty-state text differs by role; non-editors are pointed to the course chat.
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
        // With no groups, the action prepares them; once any exist, the same callback is labelled
        // as a member refresh.
        MakiTonalButton(
            if (groups.isEmpty()) "Preparar grupos del aula" else "Actualizar integrantes",
            onPrepareGroups,
            enabled = !busy,
        )
    }
    Spacer(Modifier.height(MakiSpacing.xl))
    MakiSecondaryButton(
        "Volver a mis colegios",
        onClick = onBackToSchools,
        icon = Icons.AutoMirrored.Filled.ArrowBack,
    )
}
