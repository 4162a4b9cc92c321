/*
 * Renders a student's name inside a row, prefixed with a check mark when that student is picked.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pe.midanex.app.data.AttendanceStudentRowDto

@Composable
internal fun RowScope.StudentLabel(picked: Boolean, student: AttendanceStudentRowDto) {
    Text(if (picked) "✓ ${student.name}" else student.name)
}
