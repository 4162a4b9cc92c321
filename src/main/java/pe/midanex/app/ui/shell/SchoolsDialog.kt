package pe.midanex.app.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolChildDto
import pe.midanex.app.data.SchoolClassroomDto
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.data.SchoolGroupDto
import pe.midanex.app.ui.components.MakiMenuItem
import pe.midanex.app.ui.school.AttendanceDialog
import pe.midanex.app.ui.school.BapeDialog
import pe.midanex.app.ui.school.ClassroomMoneyDialog
import pe.midanex.app.ui.school.RemoveClassroomDialog
import pe.midanex.app.ui.school.SchoolScheduleDialog
import pe.midanex.app.ui.school.StudentTransferDialog

@Composable
fun SchoolsDialog(
    repository: AuthRepository,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit = {},
    canEdit: Boolean = true,
    onBack: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    val schools = remember { mutableStateOf<List<SchoolDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    // From here the open flags and typed fields survive recreation through rememberSaveable, while
    // the loaded lists and picked DTOs are plain remember and come back empty until reloaded.
    val selectedSchoolId = rememberSaveable { mutableStateOf<String?>(null) }
    val promoting = rememberSaveable { mutableStateOf(false) }
    val adding = rememberSaveable { mutableStateOf(false) }
    val addingCommittee = rememberSaveable { mutableStateOf(false) }
    val committeeSearch = rememberSaveable { mutableStateOf("") }
    val children = remember { mutableStateOf<List<SchoolChildDto>>(emptyList()) }
    val classrooms = remember { mutableStateOf<List<SchoolGroupDto>>(emptyList()) }
    val guardianChildren = remember { mutableStateOf<List<SchoolChildDto>>(emptyList()) }
    val coursesAt = remember { mutableStateOf<SchoolClassroomDto?>(null) }
    val moneyAt = remember { mutableStateOf<Pair<String, String>?>(null) }
    val bapeAt = remember { mutableStateOf<Pair<String, String>?>(null) }
    // (id, name) of a classroom opened from the courses dialog to move a student out.
    val transferAt = remember { mutableStateOf<Pair<String, String>?>(null) }
    val paidOpen = remember { mutableStateOf(false) }
    val attendanceFor = rememberSaveable { mutableStateOf(false) }
    val schoolField1 = rememberSaveable { mutableStateOf("") }
    val schoolField2 = rememberSaveable { mutableStateOf("") }
    val schoolField3 = rememberSaveable { mutableStateOf("") }
    val schoolField4 = rememberSaveable { mutableStateOf("") }
    val schoolField5 = rememberSaveable { mutableStateOf("") }
    val schoolField6 = rememberSaveable { mutableStateOf("") }
    val classroomField1 = rememberSaveable { mutableStateOf("") }
    val classroomField2 = rememberSaveable { mutableStateOf("") }
    val classroomField3 = rememberSaveable { mutableStateOf("") }
    val removeAt = remember { mutableStateOf<SchoolClassroomDto?>(null) }
    val bulkCoursesFor = rememberSaveable { mutableStateOf(false) }
    val scheduleFor = rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, the load runs once when this composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        reloadSchools(repository, loading, error, schools, children, classrooms)
    }

    // System back and the dialog's dismiss request both go through goBack.
    fun goBack() = stepBack(
        onDismiss,
        removeAt,
        bulkCoursesFor,
        scheduleFor,
        attendanceFor,
        paidOpen,
        addingCommittee,
        committeeSearch,
        adding,
        promoting,
        selectedSchoolId,
        schools
    )
    BackHandler { goBack() }
    // Null until reloadSchools fills schools, or whenever the saved id matches no loaded school.
    val selectedSchool = schools.value.firstOrNull { it.id == selectedSchoolId.value }
    // The school list only shows while none of the views below is open.
    val nothingOpen = coursesAt.value == null && moneyAt.value == null && bapeAt.value == null &&
        transferAt.value == null && !paidOpen.value && (!attendanceFor.value || selectedSchool == null) &&
        removeAt.value == null && (!bulkCoursesFor.value || selectedSchool == null) &&
        (!scheduleFor.value || selectedSchool == null)
    if (nothingOpen) {
        // Outside taps are ignored; only back or a dismiss request closes, and both unwind one
        // step through goBack.
        Dialog(
            onDismissRequest = { goBack() },
            properties = DialogProperties(dismissOnClickOutside = false)
        ) { SchoolsDialogContent(
            selectedSchool,
            onDismiss,
            canEdit,
            onBack,
            promoting,
            error,
            notice,
            schoolField1,
            schoolField2,
            schoolField3,
            schoolField4,
            schoolField5,
            schoolField6,
            scope,
            repository,
            selectedSchoolId,
            classroomField1,
            classroomField2,
            classroomField3,
            adding,
            bulkCoursesFor,
            scheduleFor,
            onSelected,
            attendanceFor,
            committeeSearch,
            addingCommittee,
            loading,
            saving,
            schools,
            guardianChildren,
            classrooms,
            coursesAt,
            children,
            paidOpen
        ) }
    }
    // Courses of the picked classroom; its menu depends on the user's role in the school.
    coursesAt.value?.takeIf { removeAt.value == null }?.let { picked ->
        val classroom = picked
        SchoolCoursesDialog(
            repository,
            classroom.id,
            classroom.name,
            { coursesAt.value = null },
            onSelected,
            buildList {
                // Committee members get only the classroom money entry.
                if (selectedSchool?.myRole == "committee") {
                    add(
                        MakiMenuItem("Dinero del comit\u00e9 del aula", onClick = {
                            moneyAt.value = classroom.id to classroom.name
                        })
                    )
                }
                // A null selectedSchool also passes this test, so these owner entries appear when
                // no school is resolved; any role other than "committee" or "owner" gets an empty
                // menu.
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
                    add(
                        MakiMenuItem("Quitar esta aula", onClick = {
                            requestClassroomRemoval(classroom, removeAt)
                        })
                    )
                }
            }
        )
    }

    moneyAt.value?.let { picked ->
        val classroom = picked
        ClassroomMoneyDialog(repository, classroom.first, classroom.second) { moneyAt.value = null }
    }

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
        // The dismiss lambda only closes; the completion lambda hands over to the schedule in the
        // same step, so the list never shows in between.
        AttendanceDialog(repository, selectedSchool, { attendanceFor.value = false }) {
            attendanceFor.value = false
            scheduleFor.value = true
        }
    }
    if (bulkCoursesFor.value && selectedSchool != null) {
        // The saved message is handled by onBulkCoursesSaved, which gets the school list and
        // notice state to update after the save.
        CoursesBulkDialog(repository, selectedSchool, { bulkCoursesFor.value = false }) { msg ->
            onBulkCoursesSaved(scope, bulkCoursesFor, error, notice, repository, selectedSchool, schools, msg)
        }
    }
    if (scheduleFor.value && selectedSchool != null) {
        SchoolScheduleDialog(repository, selectedSchool, { scheduleFor.value = false }) { msg ->
            scheduleFor.value = false
            // Clearing error first keeps a stale failure from showing beside the success notice.
            error.value = null
            notice.value = msg
        }
    }

    // Remove a classroom — reached from the classroom menu, which offers it only
    // when myRole is null or "owner".
    removeAt.value?.let { doomed ->
        if (selectedSchool != null) {
            // The saving flag is passed so the dialog can show that a removal is already in
            // flight.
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
