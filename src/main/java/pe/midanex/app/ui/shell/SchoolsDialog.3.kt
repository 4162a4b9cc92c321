package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolClassroomDto
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.data.SchoolGroupDto

/**
 * Syncs the school's groups, then refreshes the user's own groups; busy is true while this runs.
 */
private fun syncGroups(
    scope: CoroutineScope,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    schoolGroups: MutableState<List<SchoolGroupDto>>,
    groups: MutableState<List<SchoolGroupDto>>,
    school: SchoolDto,
) {
    scope.launch {
        busy.value = true
        error.value = null
        notice.value = null
        try {
            val synced = repository.schoolGroupsSync(school.id)
            // Set before the user's groups are fetched, so synced groups show even if that refresh
            // fails.
            schoolGroups.value = synced.groups
            // Keep the current list when refreshing the user's own groups fails
            val mine = runCatching { repository.schoolGroupsMine() }.getOrDefault(groups.value)
            groups.value = mine
            notice.value = if (synced.created > 0) {
                "Se crearon ${synced.created} grupos del colegio."
            } else {
                "Los grupos ya existían; se actualizaron los integrantes."
            }
        } catch (e: Exception) {
            // Falls back to a generic text when the exception has no message.
            error.value = e.message ?: "No se pudieron preparar los grupos"
        } finally {
            // Runs on success and failure alike, so busy never stays true after an exception.
            busy.value = false
        }
    }
}

// Closes the innermost open view or dialog; only when none is open is onBack called.
private fun goBack(
    onBack: () -> Unit,
    selectedClassroom: MutableState<SchoolClassroomDto?>,
    newTask: MutableState<Boolean>,
    editTask: MutableState<Boolean>,
    createGroup: MutableState<Boolean>,
    editClassroom: MutableState<Boolean>,
    showImport: MutableState<Boolean>,
    importText: MutableState<String?>,
    createClassroom: MutableState<Boolean>,
    showTeacher: MutableState<Boolean>,
    selectedSchoolId: MutableState<String?>,
    schools: MutableState<List<SchoolDto>>,
) {
    if (selectedClassroom.value != null) {
        selectedClassroom.value = null
    } else if (newTask.value) {
        newTask.value = false
    } else if (editTask.value) {
        editTask.value = false
    } else if (createGroup.value) {
        createGroup.value = false
    } else if (editClassroom.value) {
        editClassroom.value = false
    } else if (showImport.value) {
        showImport.value = false
        // Closing the import view also empties its text, so reopening it starts blank.
        importText.value = ""
    } else if (createClassroom.value) {
        createClassroom.value = false
    } else if (showTeacher.value) {
        showTeacher.value = false
    } else if (selectedSchoolId.value != null && schools.value.isNotEmpty()) {
        selectedSchoolId.value = null
    } else {
        onBack()
    }
}

private fun selectClassroom(
    classroom: SchoolClassroomDto,
    selectedClassroom: MutableState<SchoolClassroomDto?>,
) {
    selectedClassroom.value = classroom
}

private fun onTaskCreated(
    scope: CoroutineScope,
    newTask: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    repository: AuthRepository,
    school: SchoolDto,
    classrooms: MutableState<List<SchoolClassroomDto>>,
    message: String,
) {
    newTask.value = false
    error.value = null
    notice.value = message
    // The dialog closes and the notice shows at once; the classroom list reloads afterwards.
    scope.launch {
        classrooms.value = repository.schoolGet(school.id).classrooms
    }
}

private fun confirmRemoveClassroom(
    school: SchoolDto,
    classroom: SchoolClassroomDto,
    scope: CoroutineScope,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    classrooms: MutableState<List<SchoolClassroomDto>>,
    selectedClassroom: MutableState<SchoolClassroomDto?>,
    confirmRemove: MutableState<SchoolClassroomDto?>,
) {
    removeClassroom(scope, repository, busy, error, notice, classrooms, selectedClassroom, confirmRemove, school, classroom)
}
