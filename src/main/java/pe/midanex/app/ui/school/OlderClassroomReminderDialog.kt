/*
 * Builds the reminder dialog's state for one classroom, with each value kept in remember so it
 * survives recomposition.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ClassroomReminderListDto

@Composable
fun ClassroomReminderDialog(
    repository: AuthRepository,
    classroomId: String,
    onDismiss: () -> Unit,
) {
    // Starts as a placeholder list with a false flag, the text "Cargando" and no entries.
    val reminderList = remember { mutableStateOf(ClassroomReminderListDto(false, "Cargando", emptyList())) }
    // Starts true, so loading is the initial state.
    val reminderLoading = remember { mutableStateOf(true) }
    val reminderBusy = remember { mutableStateOf(false) }
    val reminderError = remember { mutableStateOf<String?>(null) }
    val reminderNotice = remember { mutableStateOf<String?>(null) }
    // Scope defaults to "all_open".
    val reminderScope = remember { mutableStateOf("all_open") }
    val reminderStudentId = remember { mutableStateOf("") }
}
