/*
 * Shows a confirmation dialog for removing a classroom that explains the outcome first: an empty
 * classroom is deleted, and one with students is archived. The caller holds all state. It passes
 * the busy flag and the confirm and dismiss callbacks, and this dialog only reports the user's
 * choice.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import pe.midanex.app.ui.components.MakiDangerButton
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiSecondaryButton
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Quitar un aula del colegio, con su consecuencia explicada antes de pulsar:
 * si está vacía se borra del todo; si ya tiene alumnos se archiva.
 */
@Composable
fun RemoveClassroomDialog(
    classroomName: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // confirmButton is empty because both actions are drawn inside the text slot. Only outside
    // taps are blocked; other dismiss requests still reach onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false),
        confirmButton = {},
        title = { MakiDialogTitle("Quitar $classroomName", onDismiss = onDismiss) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Si el aula está vacía se borra del colegio. Si ya tiene " +
                        "alumnos, se archiva: deja de aparecer en los listados " +
                        "y su asistencia, sus cuotas y su historial se conservan.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(MakiSpacing.m))
                // While busy, the button is disabled and shows its busy state, so onConfirm is not
                // offered again during a pending removal.
                MakiDangerButton(
                    text = "Sí, quitar $classroomName",
                    onClick = onConfirm,
                    enabled = !busy,
                    busy = busy,
                )
                Spacer(Modifier.height(MakiSpacing.s))
                // Cancel stays enabled even while busy and calls the same onDismiss as the title.
                MakiSecondaryButton(
                    text = "Mejor no",
                    onClick = onDismiss,
                )
            }
        },
    )
}
