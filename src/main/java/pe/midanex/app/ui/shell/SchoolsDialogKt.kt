package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolChildDto
import pe.midanex.app.data.SchoolClassroomDto
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.data.SchoolGroupDto

private fun schoolsValue5(state: MutableState<List<SchoolDto>>): List<SchoolDto> = state.value

// ---------------------------------------------------------------------------
// Dialog
// ---------------------------------------------------------------------------

private fun flagValue8(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flagValue11(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun textValue14(state: MutableState<String?>): String? = state.value

private fun textValue17(state: MutableState<String?>): String? = state.value

private fun textValue21(state: MutableState<String?>): String? = state.value

private fun flagValue25(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flagValue29(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag30(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flagValue33(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun textValue37(state: MutableState<String>): String = state.value

private fun childrenValue40(state: MutableState<List<SchoolChildDto>>): List<SchoolChildDto> = state.value

private fun groupsValue43(state: MutableState<List<SchoolGroupDto>>): List<SchoolGroupDto> = state.value

private fun groupsValue46(state: MutableState<List<SchoolGroupDto>>): List<SchoolGroupDto> = state.value

private fun classroomValue49(state: MutableState<SchoolClassroomDto?>): SchoolClassroomDto? = state.value

private fun pairValue52(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

private fun pairValue55(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

private fun pairValue58(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

private fun flagValue61(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag62(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flagValue65(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag66(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun textValue69(state: MutableState<String>): String = state.value

private fun textValue73(state: MutableState<String>): String = state.value

private fun textValue77(state: MutableState<String>): String = state.value

private fun textValue81(state: MutableState<String>): String = state.value

private fun textValue85(state: MutableState<String>): String = state.value

private fun textValue89(state: MutableState<String>): String = state.value

private fun textValue93(state: MutableState<String>): String = state.value

private fun textValue97(state: MutableState<String>): String = state.value

private fun textValue101(state: MutableState<String>): String = state.value

private fun classroomValue104(state: MutableState<SchoolClassroomDto?>): SchoolClassroomDto? = state.value

private fun flagValue108(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag109(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flagValue112(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag113(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// ---------------------------------------------------------------------------
// Data loading — children and groups failures degrade to an empty list
// ---------------------------------------------------------------------------

private suspend fun reload(
    repo: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    schools: MutableState<List<SchoolDto>>,
    children: MutableState<List<SchoolChildDto>>,
    groups: MutableState<List<SchoolGroupDto>>,
) {
    // busy is cleared in finally, so it returns to false on success and on failure alike.
    setFlag9(busy, true)
    // Clear the previous error before retrying, so a stale message doesn't outlive a successful
    // load.
    setText15(error, null)
    try {
        // If schoolsMine throws, the two lines below never run, so children and groups keep their
        // previous values.
        setSchools6(schools, repo.schoolsMine())
        // Children and groups are optional: any failure here yields an empty list instead of
        // aborting the reload, unlike schoolsMine above.
        setChildren41(children, runCatching { repo.schoolChildren() }.getOrDefault(emptyList()))
        setGroups44(groups, runCatching { repo.schoolGroupsMine() }.getOrDefault(emptyList()))
    } catch (e: Exception) {
        // Exceptions without a message fall back to the fixed Spanish text.
        setText15(error, e.message ?: "No se pudieron cargar tus colegios")
    } finally {
        setFlag9(busy, false)
    }
}

/** Replaces the school with the same id in the list. */
private fun replaceSchool(
    schools: MutableState<List<SchoolDto>>,
    updated: SchoolDto,
) {
    // Matching is by id only. If no school matches, the list is left unchanged and nothing is
    // appended. Every entry sharing the id is replaced.
    setSchools6(schools, schoolsValue5(schools).map { if (it.id == updated.id) updated else it })
}

/**
 * Opens a school by resetting per-school UI state at once, then refreshing that school in the
 * background on scope.
 */
private fun openSchool(
    scope: CoroutineScope,
    selectedId: MutableState<String?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    groups: MutableState<List<SchoolGroupDto>>,
    repo: AuthRepository,
    busy: MutableState<Boolean>,
    schools: MutableState<List<SchoolDto>>,
    school: SchoolDto,
) {
    // Selection is set before the fetch, so the cached SchoolDto is displayed immediately.
    setText22(selectedId, school.id)
    setText15(error, null)
    setText18(notice, null)
    // Groups are cleared synchronously before the launch, so the previously opened school's groups
    // never show under the new selection.
    setGroups47(groups, emptyList())
    scope.launch {
        // Refresh the school from the API; show what we have meanwhile.
        setFlag12(busy, true)
        try {
            replaceSchool(schools, repo.schoolGet(school.id))
        } catch (e: Exception) {
            // On failure the selection stays set, and the cached school remains shown alongside
            // the error.
            setText15(error, e.message ?: "No se pudo abrir el colegio")
        } finally {
            setFlag12(busy, false)
        }
    }
}
