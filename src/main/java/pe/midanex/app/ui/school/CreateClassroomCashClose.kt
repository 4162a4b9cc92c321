package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository

private suspend fun createClassroomCashClose(
    repository: AuthRepository,
    classroomId: String,
    title: MutableState<String>,
    fromDate: MutableState<String>,
    toDate: MutableState<String>,
) {
    // Only the values sent are trimmed. The states keep the text exactly as typed.
    repository.classroomCashCloseCreate(classroomId, title.value.trim(), fromDate.value.trim(), toDate.value.trim())
}
