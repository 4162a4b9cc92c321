/*
 * Shows the schools dialog and the dialogs stacked on top of it. A load through reloadSchools
 * fills the school, children and group lists. The list or a selected school is shown first, with
 * views for classroom courses, committee money, BAPE shifts, transfers, fees, attendance, bulk
 * courses, schedule and classroom removal opened over it. All view state lives in MutableState
 * holders created in SchoolsDialog and passed by reference to the forms and action functions,
 * which change them from coroutines on the composition's scope. Which view shows depends only on
 * which holders are non-null or true, and back presses unwind them one layer at a time through
 * stepBack. The actions check input synchronously, then raise a busy flag, call the repository and
 * report through the shared error and notice states.
 */
package pe.midanex.app.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolChildDto
import pe.midanex.app.data.SchoolClassroomDto
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.data.SchoolGroupDto
import pe.midanex.app.ui.components.MakiChipTone
import pe.midanex.app.ui.components.MakiCollapsibleGroup
import pe.midanex.app.ui.components.MakiListRow
import pe.midanex.app.ui.components.MakiMenuItem
import pe.midanex.app.ui.components.MakiPickChip
import pe.midanex.app.ui.components.MakiPickChipRow
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.MakiSecondaryButton
import pe.midanex.app.ui.components.MakiSectionHeader
import pe.midanex.app.ui.components.MakiTonalButton
import pe.midanex.app.ui.school.AttendanceDialog
import pe.midanex.app.ui.school.BapeDialog
import pe.midanex.app.ui.school.ClassroomMoneyDialog
import pe.midanex.app.ui.school.RemoveClassroomDialog
import pe.midanex.app.ui.school.SchoolScheduleDialog
import pe.midanex.app.ui.school.StudentTransferDialog
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Root composable of the schools flow. It owns every piece of view state and starts the first
 * load. On each recomposition it renders either the list dialog or whichever secondary dialogs
 * their holders select. onSelected goes to the list surface and the courses dialog, and onDismiss
 * is reached only once stepBack has nothing left to close.
 */
@Composable
fun SchoolsDialog(
    repository: AuthRepository,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit = {},
    phoneVerified: Boolean = true,
    onOpenPhoneVerification: () -> Unit = {}
) {
    // Work launched on this scope, as in createSchool or onBulkCoursesSaved, is cancelled when
    // SchoolsDialog leaves composition.
    val scope = rememberCoroutineScope()
    // These lists and request flags use plain remember, so they are lost when the activity is
    // recreated. The LaunchedEffect below runs again on re-entry and hands them back to
    // reloadSchools.
    val schools = remember { mutableStateOf<List<SchoolDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Shared busy flag, passed to the surface and to the removal flow; RemoveClassroomDialog reads
    // its current value.
    val saving = remember { mutableStateOf(false) }
    // error and notice are the two message channels. The actions in this file clear both before a
    // request and set one of them after it.
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    // rememberSaveable keeps navigation flags, the selected school id and typed form text across
    // configuration changes, so the user comes back to the same step with the same input.
    val selectedSchoolId = rememberSaveable { mutableStateOf<String?>(null) }
    val showForm = rememberSaveable { mutableStateOf(false) }
    val showAddClassroom = rememberSaveable { mutableStateOf(false) }
    val showRedeem = rememberSaveable { mutableStateOf(false) }
    val codeInput = rememberSaveable { mutableStateOf("") }
    val children = remember { mutableStateOf<List<SchoolChildDto>>(emptyList()) }
    // groups holds the user's own groups, which syncGroups refills from schoolGroupsMine.
    // schoolGroups holds the groups returned by the last sync of a school.
    val groups = remember { mutableStateOf<List<SchoolGroupDto>>(emptyList()) }
    val schoolGroups = remember { mutableStateOf<List<SchoolGroupDto>>(emptyList()) }
    // Classroom whose courses dialog is open, or null when closed; it is also handed to the
    // removal flow.
    val coursesAt = remember { mutableStateOf<SchoolClassroomDto?>(null) }
    // moneyAt and bapeAt hold (id, name) pairs like transferAt, and each non-null value opens its
    // own dialog.
    val moneyAt = remember { mutableStateOf<Pair<String, String>?>(null) }
    val bapeAt = remember { mutableStateOf<Pair<String, String>?>(null) }
    // (id, name) of a classroom opened from the courses dialog to move a student out.
    val transferAt = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Opens StudentFeesDialog while true.
    val paidOpen = remember { mutableStateOf(false) }
    // attendanceFor, bulkCoursesFor and scheduleFor apply to selectedSchool and only take effect
    // while a school is selected.
    val attendanceFor = rememberSaveable { mutableStateOf(false) }
    val schoolName = rememberSaveable { mutableStateOf("") }
    val schoolRuc = rememberSaveable { mutableStateOf("") }
    val schoolAddress = rememberSaveable { mutableStateOf("") }
    val schoolDepartment = rememberSaveable { mutableStateOf("") }
    val schoolProvince = rememberSaveable { mutableStateOf("") }
    val schoolDistrict = rememberSaveable { mutableStateOf("") }
    // classroomLevel, gradePicks and sectionPicks back the add-classroom form and are passed to
    // the surface as holders.
    val classroomLevel = rememberSaveable { mutableStateOf("") }
    val gradePicks = rememberSaveable { mutableStateOf("") }
    val sectionPicks = rememberSaveable { mutableStateOf("") }
    // Classroom awaiting removal confirmation; while it is non-null the courses dialog is hidden
    // so that only the confirmation shows.
    val removeAt = remember { mutableStateOf<SchoolClassroomDto?>(null) }
    val bulkCoursesFor = rememberSaveable { mutableStateOf(false) }
    val scheduleFor = rememberSaveable { mutableStateOf(false) }
    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        reloadSchools(repository, loading, error, schools, children, groups)
    }

    // System back and the dialog's dismiss request both go through goBack.
    fun goBack() = stepBack(
        onDismiss,
        removeAt,
        bulkCoursesFor,
        scheduleFor,
        attendanceFor,
        paidOpen,
        showRedeem,
        codeInput,
        showAddClassroom,
        showForm,
        selectedSchoolId,
        schools
    )
    BackHandler { goBack() }
    // Looked up by id on every recomposition. It becomes null when the id is cleared or missing
    // from the list, and after a reload it is the fresh SchoolDto.
    val selectedSchool = schools.value.firstOrNull { it.id == selectedSchoolId.value }
    // The school list only shows while none of the views below is open.
    val nothingOpen = coursesAt.value == null && moneyAt.value == null && bapeAt.value == null &&
        transferAt.value == null && !paidOpen.value && (!attendanceFor.value || selectedSchool == null) &&
        removeAt.value == null && (!bulkCoursesFor.value || selectedSchool == null) &&
        (!scheduleFor.value || selectedSchool == null)
    // The attendance, bulk and schedule flags count only with a school selected, matching the
    // conditions that render those dialogs below. For example, attendanceFor true with
    // selectedSchool null leaves nothingOpen true, so a flag that shows nothing does not hide the
    // list.
    if (nothingOpen) {
        // Outside taps are ignored, so only back or the dialog's own dismiss request closes
        // anything, and both pass through goBack. The surface call's result is invoked at once by
        // the trailing ().
        Dialog(
            onDismissRequest = { goBack() },
            properties = DialogProperties(dismissOnClickOutside = false)
        ) { SchoolsDialogSurface(
            selectedSchool,
            onDismiss,
            phoneVerified,
            onOpenPhoneVerification,
            showForm,
            error,
            notice,
            schoolName,
            schoolRuc,
            schoolAddress,
            schoolDepartment,
            schoolProvince,
            schoolDistrict,
            scope,
            repository,
            selectedSchoolId,
            classroomLevel,
            gradePicks,
            sectionPicks,
            showAddClassroom,
            bulkCoursesFor,
            scheduleFor,
            onSelected,
            attendanceFor,
            codeInput,
            showRedeem,
            loading,
            saving,
            schools,
            schoolGroups,
            groups,
            coursesAt,
            children,
            paidOpen
        )() }
    }
    // Courses of the picked classroom; its menu depends on the user's role in the school.
    coursesAt.value?.takeIf { removeAt.value == null }?.let { picked ->
        val classroom = picked
        // Hidden while removeAt is set. coursesAt is left untouched, so cancelling a removal
        // brings the same courses dialog back. The menu is rebuilt on each recomposition from the
        // selected school's role.
        SchoolCoursesDialog(
            repository,
            classroom.id,
            classroom.name,
            { coursesAt.value = null },
            onSelected,
            buildList {
                // Only the committee role gets the money entry, which opens ClassroomMoneyDialog
                // for this classroom.
                if (selectedSchool?.myRole == "committee") {
                    add(
                        MakiMenuItem("Dinero del comit\u00e9 del aula", onClick = {
                            moneyAt.value = classroom.id to classroom.name
                        })
                    )
                }
                // This check also passes when no school is selected, because
                // selectedSchool?.myRole is then null. A role other than null, "owner" or
                // "committee" gets an empty menu.
                if (selectedSchool?.myRole == null || selectedSchool.myRole == "owner") {
                    add(
                        MakiMenuItem("Turnos BAPE", onClick = {
                            bapeAt.value = classroom.id to classroom.name
                        })
                    )
                    add(
                        MakiMenuItem("Traslado", onClick = {
                            transferAt.value = classroom.id to classroom.name
                        })
                    )
                    // requestClassroomRemoval only sets removeAt; the confirmation dialog further
                    // down does the rest.
                    add(
                        MakiMenuItem("Quitar esta aula", onClick = {
                            requestClassroomRemoval(classroom, removeAt)
                        })
                    )
                }
            }
        )
    }

    // Each of these dialogs reads its own holder and clears only that holder on dismiss. stepBack
    // never resets moneyAt, bapeAt, transferAt or coursesAt, so these close through their own
    // callbacks.
    moneyAt.value?.let { picked ->
        val classroom = picked
        ClassroomMoneyDialog(repository, classroom.first, classroom.second) { moneyAt.value = null }
    }

    // Back also closes the fees dialog, since stepBack resets this flag as showFees.
    if (paidOpen.value) StudentFeesDialog(repository) { paidOpen.value = false }

    bapeAt.value?.let { picked ->
        val classroom = picked
        BapeDialog(repository, classroom.first, classroom.second) { bapeAt.value = null }
    }

    transferAt.value?.let { picked ->
        val classroom = picked
        StudentTransferDialog(repository, classroom.first, classroom.second) { transferAt.value = null }
    }

    // Finishing attendance moves on to the weekly schedule.
    if (attendanceFor.value && selectedSchool != null) {
        // The third argument handles plain dismissal. The trailing lambda runs on completion and
        // swaps attendance for the schedule in one step, so the next composition shows
        // SchoolScheduleDialog.
        AttendanceDialog(repository, selectedSchool, { attendanceFor.value = false }) {
            attendanceFor.value = false
            scheduleFor.value = true
        }
    }
    if (bulkCoursesFor.value && selectedSchool != null) {
        // On save, onBulkCoursesSaved closes this dialog, posts msg as the notice and refreshes
        // this school in the background.
        CoursesBulkDialog(repository, selectedSchool, { bulkCoursesFor.value = false }) { msg ->
            onBulkCoursesSaved(scope, bulkCoursesFor, error, notice, repository, selectedSchool, schools, msg)
        }
    }
    if (scheduleFor.value && selectedSchool != null) {
        // On completion the schedule closes and its message replaces any error as the notice.
        SchoolScheduleDialog(repository, selectedSchool, { scheduleFor.value = false }) { msg ->
            scheduleFor.value = false
            error.value = null
            notice.value = msg
        }
    }

    // Remove a classroom — reached from the classroom menu, which offers it only
    // when myRole is null or "owner".
    removeAt.value?.let { doomed ->
        if (selectedSchool != null) {
            // Shown only while a school is selected. Cancelling clears removeAt, which brings the
            // courses dialog back, and confirming passes removeAt and coursesAt, along with
            // saving, error and notice, to the removal flow.
            RemoveClassroomDialog(
                doomed.name,
                saving.value,
                { removeAt.value = null },
                {
                    confirmClassroomRemoval(
                        selectedSchool,
                        doomed,
                        scope,
                        repository,
                        saving,
                        error,
                        notice,
                        schools,
                        removeAt,
                        coursesAt
                    )
                }
            )
        }
    }

}

// Create-school and redeem-code actions of the schools dialog.
// They read form state, validate it, call the repository in a coroutine and update state.

fun createSchool(
    scope: CoroutineScope,
    name: MutableState<String>,
    error: MutableState<String?>,
    ruc: MutableState<String>,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    address: MutableState<String>,
    department: MutableState<String>,
    province: MutableState<String>,
    district: MutableState<String>,
    schools: MutableState<List<SchoolDto>>,
    selectedId: MutableState<String?>,
    showForm: MutableState<Boolean>,
) {
    // This check runs synchronously before any coroutine starts. A trimmed name under 3
    // characters, such as "  AB ", only sets an error and leaves busy untouched.
    if (getName(name).trim().length < 3) {
        setError(error, "Escribe el nombre del colegio"); return
    }
    // The RUC is checked by raw length, without trimming; an 8-character value gives "te faltan
    // 3".
    if (getRuc(ruc).length != 11) {
        setError(error, "El RUC tiene 11 dígitos; te faltan ${11 - getRuc(ruc).length}"); return
    }
    // Inside the coroutine, busy goes up and both messages clear before the request. The finally
    // block lowers busy even when the request throws.
    scope.launch {
        setBusy(busy, true); setError(error, null); setNotice(notice, null)
        try {
            // The name is trimmed. Optional fields are trimmed and sent as null when blank, so a
            // district of "   " becomes null rather than empty text.
            val school = repository.schoolCreate(
                name = getName(name).trim(),
                ruc = getRuc(ruc),
                address = getAddress(address).trim().takeIf { it.isNotBlank() },
                department = getDepartment(department).trim().takeIf { it.isNotBlank() },
                province = getProvince(province).trim().takeIf { it.isNotBlank() },
                district = getDistrict(district).trim().takeIf { it.isNotBlank() },
            )
            // The new school is appended to the current list instead of reloading it, then
            // selected by id. On the next recomposition selectedSchool in SchoolsDialog resolves
            // to it and the form is gone.
            setSchools(schools, getSchools(schools) + school)
            setSelectedId(selectedId, school.id)
            setShowForm(showForm, false)
            // Fields are cleared only on success, so after a failure the typed values stay for
            // another try.
            setName(name, ""); setRuc(ruc, "")
            setAddress(address, ""); setDepartment(department, "")
            setProvince(province, ""); setDistrict(district, "")
            setNotice(notice, "Colegio creado. Agrega sus aulas y envíalo a revisión.")
        } catch (e: Exception) {
            // The exception message is shown as it is; the fallback text is used only when the
            // message is null.
            setError(error, e.message ?: "No se pudo registrar el colegio")
        } finally { setBusy(busy, false) }
    }
}

/**
 * Redeems an invitation code. It checks the length, calls schoolRedeemCode, refreshes the children
 * list, closes the code form and builds a notice from the returned role and names.
 */
fun redeemCode(
    scope: CoroutineScope,
    codeInput: MutableState<String>,
    error: MutableState<String?>,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    children: MutableState<List<SchoolChildDto>>,
    showRedeem: MutableState<Boolean>,
) {
    // The code must be exactly 8 characters, untrimmed; "AB12C" has 5 and gives "faltan 3".
    if (getCodeInput(codeInput).length != 8) {
        setError(error, "El código tiene 8 caracteres; faltan ${8 - getCodeInput(codeInput).length}"); return
    }
    scope.launch {
        setBusy(busy, true); setError(error, null); setNotice(notice, null)
        try {
            // If this call throws, nothing below it runs. The form stays open with the code intact
            // and only error is set.
            val result = repository.schoolRedeemCode(getCodeInput(codeInput))
            // Reload the children list; keep the current one if the reload fails.
            val refreshed = runCatching { repository.schoolChildren() }.getOrElse { getChildren(children) }
            // A failed refresh does not undo the redeem, and the success notice still follows.
            setChildren(children, refreshed)
            setCodeInput(codeInput, ""); setShowRedeem(showRedeem, false)
            // orEmpty turns a missing name into empty text; classroomName "5.º A" with schoolName
            // null gives "5.º A · ".
            val placeInfo = result.classroomName.orEmpty() + " · " + result.schoolName.orEmpty()
            // Branches are checked in order. A guardian or student result without studentName
            // falls to the generic text, which names the raw role.
            val msg = when {
                result.role == "guardian" && result.studentName != null ->
                    "${result.studentName} se agregó a Mis hijos ($placeInfo)"
                result.role == "student" && result.studentName != null ->
                    "Tu cuenta quedó vinculada como alumno: ${result.studentName} ($placeInfo)"
                else -> "Código canjeado como ${result.role}"
            }
            setNotice(notice, msg)
        } catch (e: Exception) {
            setError(error, e.message ?: "No se pudo canjear el código")
        } finally { setBusy(busy, false) }
    }
}

// State accessors of the create-school and redeem-code actions above (and of reactivateClassroom).
private fun getName(state: MutableState<String>): String = state.value
private fun getRuc(state: MutableState<String>): String = state.value
private fun getAddress(state: MutableState<String>): String = state.value
private fun getDepartment(state: MutableState<String>): String = state.value
private fun getProvince(state: MutableState<String>): String = state.value
private fun getDistrict(state: MutableState<String>): String = state.value
private fun getCodeInput(state: MutableState<String>): String = state.value
private fun getSchools(state: MutableState<List<SchoolDto>>): List<SchoolDto> = state.value
private fun getChildren(state: MutableState<List<SchoolChildDto>>): List<SchoolChildDto> = state.value
private fun setName(state: MutableState<String>, value: String) { state.value = value }
private fun setRuc(state: MutableState<String>, value: String) { state.value = value }
private fun setAddress(state: MutableState<String>, value: String) { state.value = value }
private fun setDepartment(state: MutableState<String>, value: String) { state.value = value }
private fun setProvince(state: MutableState<String>, value: String) { state.value = value }
private fun setDistrict(state: MutableState<String>, value: String) { state.value = value }
private fun setCodeInput(state: MutableState<String>, value: String) { state.value = value }
private fun setSchools(state: MutableState<List<SchoolDto>>, value: List<SchoolDto>) { state.value = value }
private fun setChildren(state: MutableState<List<SchoolChildDto>>, value: List<SchoolChildDto>) { state.value = value }
private fun setSelectedId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setShowForm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setShowRedeem(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * These three setters are internal, unlike the other accessors, so other files of the module can
 * set busy, error and notice.
 */
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setNotice(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Prepares one school's chat groups through schoolGroupsSync and stores the returned groups in
 * schoolGroups. It then reloads the user's own groups into groups. busy, error and notice follow
 * the same pattern as createSchool.
 */
internal fun syncGroups(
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
            // If the sync itself throws, neither list changes and only error is set.
            val synced = repository.schoolGroupsSync(school.id)
            schoolGroups.value = synced.groups
            // Keep the current list when refreshing the user's own groups fails
            val mine = runCatching { repository.schoolGroupsMine() }.getOrDefault(groups.value)
            groups.value = mine
            // created counts new groups: 3 gives "Se crearon 3 grupos del colegio.", and 0 gives
            // the message that the groups already existed.
            notice.value = if (synced.created > 0) {
                "Se crearon ${synced.created} grupos del colegio."
            } else {
                "Los grupos ya existían; se actualizaron los integrantes."
            }
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudieron preparar los grupos"
        } finally {
            busy.value = false
        }
    }
}

// Closes the innermost open view or dialog; only when none is open is onBack called.
private fun stepBack(
    onBack: () -> Unit,
    classroomToRemove: MutableState<SchoolClassroomDto?>,
    showBulkCourses: MutableState<Boolean>,
    showSchedule: MutableState<Boolean>,
    showAttendance: MutableState<Boolean>,
    showFees: MutableState<Boolean>,
    showRedeem: MutableState<Boolean>,
    codeInput: MutableState<String>,
    showAddClassroom: MutableState<Boolean>,
    showForm: MutableState<Boolean>,
    selectedSchoolId: MutableState<String?>,
    schools: MutableState<List<SchoolDto>>,
) {
    // The order sets priority, innermost first: removal confirmation, bulk courses, schedule,
    // attendance, fees, code form, add-classroom form, register form, then the selected school.
    // Each press clears exactly one of them.
    if (classroomToRemove.value != null) {
        classroomToRemove.value = null
    } else if (showBulkCourses.value) {
        showBulkCourses.value = false
    } else if (showSchedule.value) {
        showSchedule.value = false
    } else if (showAttendance.value) {
        showAttendance.value = false
    } else if (showFees.value) {
        showFees.value = false
    } else if (showRedeem.value) {
        showRedeem.value = false
        // Closing the code form also empties the typed code, so reopening it starts blank.
        codeInput.value = ""
    } else if (showAddClassroom.value) {
        showAddClassroom.value = false
    } else if (showForm.value) {
        showForm.value = false
    } else if (selectedSchoolId.value != null && schools.value.isNotEmpty()) {
        selectedSchoolId.value = null
    } else {
        onBack()
    }
}

/**
 * Only stores the classroom. That alone hides the courses dialog and opens RemoveClassroomDialog
 * in SchoolsDialog.
 */
private fun requestClassroomRemoval(
    classroom: SchoolClassroomDto,
    classroomToRemove: MutableState<SchoolClassroomDto?>,
) {
    classroomToRemove.value = classroom
}

/**
 * Closes the bulk dialog and posts the message at once. It then launches reloadSchool on the scope
 * and does not wait for it.
 */
private fun onBulkCoursesSaved(
    scope: CoroutineScope,
    showBulkCourses: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    repository: AuthRepository,
    school: SchoolDto,
    schools: MutableState<List<SchoolDto>>,
    message: String,
) {
    showBulkCourses.value = false
    error.value = null
    notice.value = message
    scope.launch {
        reloadSchool(repository, school, schools)
    }
}

/**
 * Forwards to removeClassroom in that function's argument order, with school and classroom last,
 * and adds no logic of its own.
 */
private fun confirmClassroomRemoval(
    school: SchoolDto,
    classroom: SchoolClassroomDto,
    scope: CoroutineScope,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    schools: MutableState<List<SchoolDto>>,
    classroomToRemove: MutableState<SchoolClassroomDto?>,
    classroomForCourses: MutableState<SchoolClassroomDto?>,
) {
    removeClassroom(scope, repository, busy, error, notice, schools, classroomToRemove, classroomForCourses, school, classroom)
}

/**
 * Cuerpo de la lista: hijos vinculados, grupos del colegio, colegios propios
 * y, al final, el formulario del código de invitación o los botones para
 * registrar un colegio.
 */
@Composable
internal fun SchoolsListBody(
    children: List<SchoolChildDto>,
    groups: List<SchoolGroupDto>,
    schools: List<SchoolDto>,
    showInviteForm: Boolean,
    inviteCode: String,
    busy: Boolean,
    onInviteCodeChange: (String) -> Unit,
    onRedeemCode: () -> Unit,
    onCancelInvite: () -> Unit,
    onOpenInvite: () -> Unit,
    onOpenSchool: (SchoolDto) -> Unit,
    onOpenGroup: (String) -> Unit,
    onOpenPayments: () -> Unit,
    onRegisterSchool: () -> Unit,
) {
    // "Mis hijos" and "Grupos del colegio" appear only when their list has items, while "Mis
    // colegios" always shows.
    if (children.isNotEmpty()) {
        MakiSectionHeader(
            title = "Mis hijos",
            subtitle = "Cada hijo se vincula con el código de invitación de 8 caracteres que entrega el colegio, o con el código de su credencial. Aquí ves su aula y su colegio.",
        )
        Spacer(Modifier.height(MakiSpacing.s))
        // A spacer goes before every row but the first, so gaps appear only between rows.
        children.forEachIndexed { index, child ->
            if (index > 0) {
                Spacer(Modifier.height(MakiSpacing.m))
            }
            // Blank names are dropped before joining, so classroomName "5.º A" with a blank
            // schoolName gives "5.º A" without a dangling separator.
            MakiListRow(
                title = child.name,
                subtitle = listOf(child.classroomName, child.schoolName)
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
            )
        }
        Spacer(Modifier.height(MakiSpacing.m))
        // The payments button appears only when there are linked children.
        MakiTonalButton("Mis cuotas y pagos", onOpenPayments)
        Spacer(Modifier.height(MakiSpacing.xl))
    }

    if (groups.isNotEmpty()) {
        MakiSectionHeader(
            title = "Grupos del colegio",
            subtitle = "Los grupos de padres, tutores y APAFA que preparó dirección. Toca uno para entrar a su chat.",
        )
        Spacer(Modifier.height(MakiSpacing.s))
        // More than six groups fold into one collapsible entry; see SchoolGroupRows.
        SchoolGroupRows(groups, onOpenGroup)
        Spacer(Modifier.height(MakiSpacing.xl))
    }

    MakiSectionHeader(
        title = "Mis colegios",
        subtitle = "Toca un colegio para ver sus aulas, la asistencia por QR y los grupos. Un colegio nuevo nace en borrador y se activa cuando Aulario valida su RUC.",
    )
    Spacer(Modifier.height(MakiSpacing.s))
    if (schools.isEmpty()) {
        Text(
            text = "Todavía no registraste un colegio.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        schools.forEachIndexed { index, school ->
            if (index > 0) {
                Spacer(Modifier.height(MakiSpacing.m))
            }
            // The singular form is used only for exactly 1; a count of 0 gives "0 aulas".
            val classrooms = if (school.classroomCount == 1) "1 aula" else "${school.classroomCount} aulas"
            // The subtitle joins the RUC, the translated status and the classroom count;
            // statusLabel shows unknown status codes as they are.
            MakiListRow(
                title = school.name,
                subtitle = "RUC ${school.ruc} · ${statusLabel(school.status)} · $classrooms",
                trailing = { Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null) },
                onClick = { onOpenSchool(school) },
            )
        }
    }
    Spacer(Modifier.height(MakiSpacing.xl))

    // There are three bottom states: the code form is open; there are no schools, so registering
    // is the primary action; or there are schools, so the code is the primary action. Only the
    // primary button is disabled while busy.
    if (showInviteForm) {
        MakiSectionHeader(title = "Código de invitación")
        Spacer(Modifier.height(MakiSpacing.s))
        OutlinedTextField(
            value = inviteCode,
            onValueChange = onInviteCodeChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Código") },
            singleLine = true,
        )
        Spacer(Modifier.height(MakiSpacing.xs))
        Text(
            text = "Son 8 caracteres, vencen a los 30 días y se usan una sola vez.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(MakiSpacing.m))
        // The label counts down, so 5 typed characters give "Faltan 3 caracteres". The button
        // stays enabled at any length; only busy disables it.
        MakiPrimaryButton(
            if (inviteCode.length < 8) "Faltan ${8 - inviteCode.length} caracteres" else "Canjear código",
            onRedeemCode,
            enabled = !busy,
        )
        Spacer(Modifier.height(MakiSpacing.s))
        MakiSecondaryButton("Cancelar", onCancelInvite)
    } else if (schools.isEmpty()) {
        MakiPrimaryButton("Registrar mi colegio", onRegisterSchool, enabled = !busy)
        Spacer(Modifier.height(MakiSpacing.s))
        MakiSecondaryButton("Tengo un código de invitación", onOpenInvite)
    } else {
        MakiPrimaryButton("Tengo un código de invitación", onOpenInvite, enabled = !busy)
        Spacer(Modifier.height(MakiSpacing.s))
        MakiSecondaryButton("Registrar otro colegio", onRegisterSchool)
    }
}

/**
 * Crea clases de una sola vez: se marcan las combinaciones (grados × secciones)
 * en un solo paso y la app crea una clase por cada combinación.
 */
@Composable
internal fun AddClassroomsForm(
    level: String, onLevelChange: (String) -> Unit,
    grades: Set<String>, onToggleGrade: (String) -> Unit,
    sections: Set<String>, onToggleSection: (String) -> Unit,
    busy: Boolean, onCreate: () -> Unit, onCancel: () -> Unit
) {
    // Grados por nivel: Secundaria tiene cinco, el resto seis.
    val grados = if (level == "Secundaria") {
        // The level must equal "Secundaria" exactly; any other level, blank included, uses six
        // grades.
        listOf("1.º", "2.º", "3.º", "4.º", "5.º")
    } else {
        listOf("1.º", "2.º", "3.º", "4.º", "5.º", "6.º")
    }
    val secciones = listOf("A", "B", "C", "D", "E", "F")
    // total is the number of grade and section pairs; 2 grades and 3 sections give 6.
    val total = grades.size * sections.size
    // Cases are checked in order, with the level first. Grades {"2.º","1.º"} and sections
    // {"B","A","C"} give "Se crearán 6 aulas: 1.º, 2.º × A, B, C.", since sorting makes the text
    // independent of tap order.
    val preview = when {
        level.isBlank() -> "Elige el nivel para ver sus grados."
        grades.isEmpty() && sections.isEmpty() -> "Marca los grados y las secciones: se crean todas de una vez."
        grades.isEmpty() -> "Marca al menos un grado."
        sections.isEmpty() -> "Marca al menos una sección."
        // With total 1 each set holds one element, so first() picks it.
        total == 1 -> "Se creará 1 aula: ${grades.first()} ${sections.first()}."
        else -> "Se crearán $total aulas: " +
            "${grades.sorted().joinToString(", ")} × ${sections.sorted().joinToString(", ")}."
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(MakiSpacing.m),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
    ) {
        Column(modifier = Modifier.padding(MakiSpacing.m)) {
            MakiSectionHeader("Aulas nuevas")
            Spacer(Modifier.height(MakiSpacing.s))
            // Un solo nivel por vez: todo lo que se marca a continuación
            // pertenece a ese nivel.
            MakiPickChipRow(
                options = listOf("Primaria" to "Primaria", "Secundaria" to "Secundaria"),
                selected = level.ifBlank { null },
                onSelect = onLevelChange,
            )

            Spacer(Modifier.height(MakiSpacing.m))
            Text(
                text = "Grado",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(MakiSpacing.xs))
            // Grades are laid out three per row: five grades give [1.º, 2.º, 3.º] and [4.º, 5.º].
            grados.chunked(3).forEachIndexed { i, fila ->
                if (i > 0) Spacer(Modifier.height(MakiSpacing.s))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip gets weight 1, so the three columns share the row width equally.
                    fila.forEachIndexed { j, g ->
                        if (j > 0) Spacer(Modifier.width(MakiSpacing.s))
                        MakiPickChip(g, g in grades, { onToggleGrade(g) }, Modifier.weight(1f))
                    }
                    // Rellena las columnas vacías para que la última fila no se estire.
                    repeat(3 - fila.size) { Spacer(Modifier.weight(1f)) }
                }
            }

            Spacer(Modifier.height(MakiSpacing.m))
            Text(
                text = "Sección",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(MakiSpacing.xs))
            // All six sections share a single row, with each chip weighted equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                secciones.forEachIndexed { i, s ->
                    if (i > 0) Spacer(Modifier.width(MakiSpacing.xs))
                    MakiPickChip(s, s in sections, { onToggleSection(s) }, Modifier.weight(1f))
                }
            }

            Spacer(Modifier.height(MakiSpacing.m))
            Text(
                text = preview,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(MakiSpacing.m))
            // canCreate needs a level, at least one combination and no request running. The button
            // text follows the same priority as the preview.
            val canCreate = level.isNotBlank() && total > 0 && !busy
            MakiPrimaryButton(
                text = when {
                    level.isBlank() -> "Elige el nivel"
                    grades.isEmpty() -> "Marca al menos un grado"
                    sections.isEmpty() -> "Marca al menos una sección"
                    total == 1 -> "Agregar 1 aula"
                    else -> "Agregar $total aulas"
                },
                onClick = onCreate,
                enabled = canCreate,
                loading = busy,
            )
            Spacer(Modifier.height(MakiSpacing.s))
            MakiSecondaryButton(text = "Cancelar", onClick = onCancel)
        }
    }
}

/**
 * Stateless register form. Every value comes in and every change goes out through callbacks, so
 * the caller owns the text; the hint and button label only describe progress.
 */
@Composable
internal fun SchoolRegisterForm(
    name: String, onNameChange: (String) -> Unit,
    ruc: String, onRucChange: (String) -> Unit,
    address: String, onAddressChange: (String) -> Unit,
    department: String, onDepartmentChange: (String) -> Unit,
    province: String, onProvinceChange: (String) -> Unit,
    district: String, onDistrictChange: (String) -> Unit,
    isSaving: Boolean,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
) {
    MakiSectionHeader(title = "Datos del colegio")
    Spacer(Modifier.height(MakiSpacing.s))
    Text(
        "Con el RUC se valida el colegio; no hace falta ninguna foto.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(MakiSpacing.m))
    OutlinedTextField(
        value = name, onValueChange = onNameChange,
        label = { Text("Nombre del colegio") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.m))
    // The number keyboard only suggests digits; the field itself does not filter characters.
    OutlinedTextField(
        value = ruc,
        onValueChange = onRucChange,
        label = { Text("RUC (11 dígitos)") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.xs))
    // A 7-character RUC gives "Faltan 4 dígitos del RUC", and 11 characters give "RUC completo".
    val rucHint = if (ruc.length < 11) "Faltan ${11 - ruc.length} dígitos del RUC" else "RUC completo"
    Text(
        rucHint,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(MakiSpacing.m))
    OutlinedTextField(
        value = address, onValueChange = onAddressChange,
        label = { Text("Dirección") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.m))
    OutlinedTextField(
        value = department, onValueChange = onDepartmentChange,
        label = { Text("Departamento") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.m))
    OutlinedTextField(
        value = province, onValueChange = onProvinceChange,
        label = { Text("Provincia") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.m))
    OutlinedTextField(
        value = district, onValueChange = onDistrictChange,
        label = { Text("Distrito") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.l))
    val nameOk = name.trim().length >= 3

    // Name problems take priority, so "AB" with an incomplete RUC still shows the name message.
    val submitText = when {
        !nameOk -> "Escribe el nombre del colegio"
        ruc.length != 11 -> "Faltan ${11 - ruc.length} dígitos del RUC"
        else -> "Registrar colegio"
    }
    // The button is enabled whatever the input; only isSaving disables it and turns on its loading
    // state.
    MakiPrimaryButton(
        text = submitText,
        onClick = onSubmit,
        enabled = !isSaving,
        loading = isSaving,
    )
    Spacer(Modifier.height(MakiSpacing.s))
    MakiSecondaryButton(text = "Cancelar", onClick = onCancel)

}

/**
 * Maps status codes to Spanish labels; an unknown code such as "archived" passes through
 * unchanged.
 */
internal fun statusLabel(status: String) = when (status) {
    "active" -> "activo"
    "pending" -> "en revisión"
    "rejected" -> "rechazado"
    "suspended" -> "suspendido"
    "draft" -> "borrador"
    "disabled" -> "desactivado"
    else -> status
}

// Tono del chip según el estado del colegio.
internal fun statusTone(status: String): MakiChipTone = when (status) {
    "active" -> MakiChipTone.OK
    "pending" -> MakiChipTone.WARN
    "rejected", "suspended", "disabled" -> MakiChipTone.DANGER
    else -> MakiChipTone.NEUTRAL
}

/**
 * Only lowercase keys are mapped. Other values get a capital first letter, so "inicial" becomes
 * "Inicial" and "Primaria" stays as it is.
 */
internal fun levelLabel(level: String): String = when (level) {
    "primaria" -> "Primaria"
    "secundaria" -> "Secundaria"
    else -> level.replaceFirstChar { it.uppercase() }
}

// Grupos de un curso: hasta 6 se muestran a la vista; con más de 6 se pliegan
// en un único grupo plegable.
@Composable
internal fun SchoolGroupRows(groups: List<SchoolGroupDto>, onOpenGroup: (String) -> Unit) {
    // Exactly 6 groups show flat, while 7 go into a collapsible group headed "7 grupos".
    if (groups.size <= 6) {
        GroupCards(groups, onOpenGroup)
        return
    }
    // Cerrado por defecto; tocar la cabecera lo abre o lo cierra.
    var open by rememberSaveable { mutableStateOf(false) }
    // The collapsed content is the same set of cards as in the flat case; the headline counts the
    // groups.
    MakiCollapsibleGroup(
        headline = "${groups.size} grupos",
        supportText = "Un chat por aula con curso · toca para verlos",
        open = open,
        onToggle = { open = !open },
    ) {
        GroupCards(groups, onOpenGroup)
    }
}

/**
 * Stacks one row per group with its member count. A tap passes the group's conversationId to
 * onOpenGroup.
 */
@Composable
private fun GroupCards(groups: List<SchoolGroupDto>, onOpenGroup: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        groups.forEachIndexed { index, group ->
            if (index > 0) Spacer(Modifier.height(MakiSpacing.m))
            MakiListRow(
                title = group.title,
                subtitle = if (group.members == 1) "1 integrante" else "${group.members} integrantes",
                trailing = {
                    Text("Abrir")
                },
                onClick = { onOpenGroup(group.conversationId) },
            )
        }
    }
}
