package pe.midanex.app.ui.school

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ClassroomReminderListDto

@Composable
fun ClassroomReminderDialog(
    repository: AuthRepository,
    classroomId: String,
    onDismiss: () -> Unit,
) {
    // Placeholder list until the first load finishes; loading starts true to match.
    val reminderList = remember { mutableStateOf(ClassroomReminderListDto(false, "Cargando", emptyList())) }
    val reminderLoading = remember { mutableStateOf(true) }
    val reminderBusy = remember { mutableStateOf(false) }
    val reminderError = remember { mutableStateOf<String?>(null) }
    val reminderNotice = remember { mutableStateOf<String?>(null) }
    // Default scope covers all open items; the student id is read only when the scope is
    // "individual".
    val reminderScope = remember { mutableStateOf("all_open") }
    val reminderStudentId = remember { mutableStateOf("") }
}
private fun setReminderList(state: MutableState<ClassroomReminderListDto>, dto: ClassroomReminderListDto) { state.value = dto }
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNotice(state: MutableState<String?>, value: String?) { state.value = value }
private fun readScopeKind(state: MutableState<String>): String = state.value
private fun readStudentId(state: MutableState<String>): String = state.value
private suspend fun reloadReminders(
    repository: AuthRepository,
    classroomId: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    reminderList: MutableState<ClassroomReminderListDto>,
) {
    setLoading(loading, true)
    // A reload clears the old error first, so a success leaves none shown.
    setError(error, null)
    try {
        setReminderList(reminderList, repository.classroomReminders(classroomId))
    } catch (e: Exception) {
        // On failure the list keeps its previous value and only the error is shown.
        setError(error, e.message ?: "No se pudo abrir los recordatorios del aula")
    } finally {
        setLoading(loading, false)
    }
}
private fun sendReminder(
    scope: CoroutineScope,
    repository: AuthRepository,
    classroomId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    scopeKind: MutableState<String>,
    studentId: MutableState<String>,
    reminderList: MutableState<ClassroomReminderListDto>,
) {
    scope.launch {
        setBusy(busy, true)
        setError(error, null)
        setNotice(notice, null)
        try {
            val selectedScope = readScopeKind(scopeKind)
            // Student id is sent only for the "individual" scope; every other scope passes null,
            // so a stale id left in state is ignored.
            val selectedStudent = if (selectedScope == "individual") readStudentId(studentId) else null
            val result = repository.classroomReminderSend(classroomId, selectedScope, selectedStudent)
            setNotice(notice, result.message)
            // A failed refresh keeps the current list
            reminderList.value = runCatching { repository.classroomReminders(classroomId) }.getOrNull() ?: reminderList.value
        } catch (e: Exception) {
            setError(error, e.message ?: "No se pudo enviar el recordatorio")
        } finally {
            // Runs on success and failure alike, so busy never stays set after a send ends.
            setBusy(busy, false)
        }
    }
}
