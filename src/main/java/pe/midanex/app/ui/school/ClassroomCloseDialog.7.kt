package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.midanex.app.data.ClassroomPendingEntryDto
import pe.midanex.app.data.ClassroomReminderDto
import pe.midanex.app.ui.components.MakiPrimaryButton

/**
 * While busy is true, every button here is disabled, so a second pick or scope change cannot
 * start.
 */
@Composable
private fun ReminderScopePicker(
    scopeKind: String,
    busy: Boolean,
    list: List<ClassroomPendingEntryDto>,
    selectedStudentId: String,
    onGroupClick: () -> Unit,
    onFamilyClick: () -> Unit,
    onPick: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f gives this button the width the family button leaves free.
        MakiPrimaryButton(
            text = if (scopeKind == "group") "Al grupo (total)" else "Al grupo",
            onClick = onGroupClick,
            modifier = Modifier.weight(1f),
            enabled = !busy,
        )
        Spacer(Modifier.width(8.dp))
        TextButton(onClick = onFamilyClick, enabled = !busy) {
            Text(if (scopeKind == "individual") "A una familia ✓" else "A una familia")
        }
    }
    // The family list appears only in individual scope; in group scope list and selectedStudentId
    // are ignored.
    if (scopeKind == "individual") {
        Spacer(Modifier.height(8.dp))
        // An empty list shows only this note, because the forEach below then draws no rows.
        if (list.isEmpty()) {
            Text(
                "No hay familias con pendiente en este momento.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        list.forEach { row ->
            val selected = row.studentId == selectedStudentId
            // Rows with nothing pending (pendingMinor zero or below) stay disabled, so onPick only
            // fires for a family that still owes something.
            TextButton(
                onClick = { onPick(row.studentId) },
                enabled = !busy && row.pendingMinor > 0,
            ) {
                val mark = if (selected) "✓ " else ""
                Text("$mark${row.studentName} · pendiente ${closeMoney(row.pendingMinor)}")
            }
        }
    }
}

@Composable
private fun ReminderRow(dto: ClassroomReminderDto) {
    Column(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Any scope other than "group" gets the family label, including unknown or differently
        // cased values.
        val scopeLabel = if (dto.scope == "group") "Al grupo del aula" else "A una familia (chat directo)"
        Text(
            scopeLabel,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A null createdAt is shown as "recién".
        Text(
            "${dto.sentByName} · ${dto.createdAt ?: "recién"} · ${dto.studentsPending} pendiente(s) por ${closeMoney(dto.amountPendingMinor)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        dto.messagePreview?.let { preview ->
            Text(preview, style = MaterialTheme.typography.bodySmall)
        }
    }
}
