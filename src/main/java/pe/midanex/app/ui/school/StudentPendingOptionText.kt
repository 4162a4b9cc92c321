/*
 * Renders one student entry in a pending-balance picker, joining a selection mark, the student's
 * name and the owing amount formatted by money.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import pe.midanex.app.data.ClassroomPendingEntryDto

internal class StudentPendingOptionText(
    private val selected: Boolean,
    private val student: ClassroomPendingEntryDto,
    private val owing: Long,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Selection changes both the leading mark, a check or a middle dot, and the weight; the
        // owing amount comes from the constructor, not from student.
        Text(
            "${if (selected) "✓" else "·"} ${student.studentName} · pendiente ${money(owing)}",
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
