/*
 * Builds a one-line small-text row label for an assignment, appending its due text when one is
 * given and always ending with a trailing arrow.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pe.midanex.app.data.SchoolAssignmentDto

internal class AssignmentTextLabel(
    private val due: String?,
    private val assignment: SchoolAssignmentDto,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The parentheses make " ›" follow both branches: a title "Tarea 1" with due "lunes" gives
        // "• Tarea 1 · vence lunes ›", and with a null due gives "• Tarea 1 ›".
        Text(
            text = (due?.let { "• ${assignment.title} · vence $it" }
                ?: "• ${assignment.title}") + " ›",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
