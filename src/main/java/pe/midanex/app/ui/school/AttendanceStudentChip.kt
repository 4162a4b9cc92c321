package pe.midanex.app.ui.school

import androidx.compose.runtime.Composable
import pe.midanex.app.data.AttendanceStudentRowDto
import pe.midanex.app.ui.components.MakiChipTone
import pe.midanex.app.ui.components.MakiStatusChip

@Composable
/**
 * Chip con el estado del día de un alumno.
 */
internal fun AttendanceStudentChip(student: AttendanceStudentRowDto, tone: MakiChipTone) {
    // Text follows student.status; the colour comes only from the caller's tone.
    MakiStatusChip(text = dayStatusLabel(student.status), tone = tone)
}
