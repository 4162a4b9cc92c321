/*
 * Shows a classroom's courses in a Compose dialog, lets the user open one course, and from there
 * manage materials, assignments and a live class session. The composable keeps all screen state in
 * remembered MutableState holders and passes them into the content composable and into the
 * internal action helpers below. Each launched action sets busy, clears error, calls the
 * repository, refreshes the affected list, and resets busy in finally. Back presses and dismiss
 * requests go through goBack, which closes the innermost open layer first. dueIso turns a typed
 * date into an end-of-day -05:00 timestamp, and dueLabel turns stored timestamps back into Lima
 * calendar dates.
 */
package pe.midanex.app.ui.shell

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ClassAttendanceDto
import pe.midanex.app.data.ClassSessionDto
import pe.midanex.app.data.SchoolAssignmentDto
import pe.midanex.app.data.SchoolCourseDto
import pe.midanex.app.data.SchoolMaterialDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiMenuItem
import pe.midanex.app.ui.components.MakiMenuButton
import pe.midanex.app.ui.school.AssignmentSubmissionsDialog
import pe.midanex.app.ui.school.ClassCallScreen
import pe.midanex.app.ui.school.ClassWaitingDialog

/**
 * Hosts the course dialog and the overlays that depend on its state: assignment submissions, the
 * class waiting room and the call screen, each drawn after the AlertDialog.
 */
@Composable
fun SchoolCoursesDialog(
    repository: AuthRepository,
    classroomId: String,
    classroomName: String,
    onDismiss: () -> Unit,
    onCourseSelected: (String) -> Unit = {},
    aulaActions: List<MakiMenuItem> = emptyList(),
) {
    // Coroutines started from callbacks and helpers run in this scope, so they are cancelled when
    // the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val courses = remember { mutableStateOf(emptyList<SchoolCourseDto>()) }
    // Null means the course list is shown; a course means its detail is shown. The file picker and
    // most helpers return early while it is null.
    val selectedCourse = remember { mutableStateOf<SchoolCourseDto?>(null) }
    val materials = remember { mutableStateOf(emptyList<SchoolMaterialDto>()) }
    val assignments = remember { mutableStateOf(emptyList<SchoolAssignmentDto>()) }
    // Starts true so the first frame shows loading before the LaunchedEffect below has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val showCourseForm = remember { mutableStateOf(false) }
    val courseName = remember { mutableStateOf("") }
    // Set to true by every launched action while its request runs, and reset in finally even on
    // failure.
    val busy = remember { mutableStateOf(false) }

    // Holds the last success message. Actions clear it before starting so it never sits beside a
    // new error.
    val notice = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val showLinkForm = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val linkTitle = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val linkUrl = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val showTaskForm = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val taskTitle = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val taskInstructions = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val taskDue = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    // A non-null value opens AssignmentSubmissionsDialog for that assignment; clearing it closes
    // the dialog.
    val assignmentSelected = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<SchoolAssignmentDto?>(null) }
    val showWaiting = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // The class currently open for the selected course. The waiting dialog can only show while
    // this is non-null.
    val activeSession = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<ClassSessionDto?>(null) }
    val activeAttendance = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<ClassAttendanceDto?>(null) }
    // A non-null value shows the full call screen for that session, and leaving the call clears
    // it.
    val callSession = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<ClassSessionDto?>(null) }

    // Keyed on classroomId, so switching classrooms cancels any running load and fetches the new
    // list.
    LaunchedEffect(classroomId) {
        loadCourses(repository, classroomId, { loading.value = it }, { error.value = it }, { courses.value = it })
    }

    // Sube el archivo elegido como material del curso abierto.
    val pickMaterial =
        rememberLauncherForActivityResult(
            ActivityResultContracts.GetContent(),
        ) { uri ->
            val course = selectedCourse.value
            // The picker passes null when the user cancels. The course is read again here because
            // the user may have closed it while the picker was open.
            if (uri != null && course != null) {
                scope.launch {
                    busy.value = true
                    error.value = null
                    notice.value = null
                    try {
                        val bytes = ReadUriBytes(context.contentResolver, uri)()
                        // A null byte result is treated as an unreadable file; nothing is uploaded
                        // and no network call is made.
                        if (bytes == null) error.value = "No se pudo leer el archivo"
                        else {
                            // The picked file's name is the material's title; without one, the
                            // name comes from the current time.
                            val fileName = ReadUriDisplayName(context.contentResolver, uri)() ?: "material-${System.currentTimeMillis()}"
                            // When the resolver reports no MIME type, the generic binary type
                            // application/octet-stream is sent.
                            repository.schoolMaterialUpload(course.id, fileName, bytes, context.contentResolver.getType(uri) ?: "application/octet-stream")
                            // The list is fetched again from the server rather than appended
                            // locally, so it matches what the server stored.
                            materials.value = repository.schoolMaterials(course.id)
                            notice.value = "Material subido."
                        }
                    } catch (err: Exception) {
                        error.value = err.message ?: "No se pudo subir el material"
                    } finally {
                        busy.value = false
                    }
                }
            }
        }

    // Cierra primero lo más interno que esté abierto; si no hay nada, cierra el diálogo.
    fun goBack() {
        // The order of the checks is the closing order. With a course open and the task form
        // showing, the first back closes the form, the second returns to the list, and the third
        // calls onDismiss.
        when {
            assignmentSelected.value != null -> assignmentSelected.value = null
            showWaiting.value -> showWaiting.value = false
            showLinkForm.value -> showLinkForm.value = false
            showTaskForm.value -> showTaskForm.value = false
            showCourseForm.value -> showCourseForm.value = false
            selectedCourse.value != null -> selectedCourse.value = null
            else -> onDismiss()
        }
    }

    // Routes the system back gesture through the same layered closing as the dialog's own dismiss
    // request.
    BackHandler {
        goBack()
    }

    // dismissOnClickOutside is false, so only back or the title's close control end the dialog.
    // That title control calls onDismiss directly and skips goBack's layers.
    AlertDialog(
        onDismissRequest = { goBack() },
        confirmButton = {},
        title = {
            val selected = selectedCourse.value
            MakiDialogTitle(
                title = if (selected == null) "Cursos · $classroomName" else selected.name,
                onDismiss = onDismiss,
                actions = if (aulaActions.isEmpty()) null else { { AulaActionsMenu(aulaActions, classroomName)() } },
            )
        },
        text = {
            CourseDialogSchoolCoursesContent(
                scope, repository, classroomId, pickMaterial, loading, selectedCourse, courses, busy, error,
                materials, assignments, activeSession, activeAttendance, showCourseForm, courseName, notice,
                onCourseSelected, onDismiss, showLinkForm, linkTitle, linkUrl, assignmentSelected, showTaskForm,
                taskTitle, taskInstructions, taskDue, callSession, showWaiting,
            )()
        },
        properties = DialogProperties(dismissOnClickOutside = false),
    )

    assignmentSelected.value?.let { assignment ->
        AssignmentSubmissionsDialog(
            repository = repository,
            assignmentId = assignment.id,
            assignmentTitle = assignment.title,
            onDismiss = { assignmentSelected.value = null },
        )
    }

    // Both conditions are needed. If endClass clears activeSession, the waiting dialog disappears
    // even while showWaiting is still true.
    activeSession.value?.let { session ->
        if (showWaiting.value) {
            ClassWaitingDialog(
                repository = repository,
                sessionId = session.id,
                onDismiss = { showWaiting.value = false },
            )
        }
    }

    callSession.value?.let { session ->
        ClassCallScreen(
            repository = repository,
            sessionId = session.id,
            courseName = session.courseName.takeIf { it.isNotBlank() } ?: selectedCourse.value?.name ?: "el curso",
            onLeave = { callSession.value = null },
        )
    }
}

internal fun createCourse(
    scope: CoroutineScope,
    courseName: MutableState<String>,
    error: MutableState<String?>,
    repository: AuthRepository,
    classroomId: String,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    courses: MutableState<List<SchoolCourseDto>>,
    showCourseForm: MutableState<Boolean>,
) {
    // Checks the trimmed text, so "  ab  " counts as 2 letters and is rejected. The trimmed name
    // is also what gets sent.
    if (courseName.value.trim().length < 3) {
        error.value = "Escribe el nombre del curso (mínimo 3 letras)"
        return
    }
    scope.launch {
        busy.value = true
        error.value = null
        notice.value = null
        try {
            val created = repository.schoolCourseCreate(classroomId, courseName.value.trim())
            // The created course is appended locally instead of reloading, so it shows without a
            // second request.
            courses.value = courses.value + created
            courseName.value = ""
            // The form is closed and the field cleared only on success. On failure the typed name
            // stays for a retry.
            showCourseForm.value = false
            notice.value = "Curso creado con su grupo de chat."
        } catch (err: Exception) {
            error.value = err.message ?: "No se pudo crear el curso"
        } finally {
            busy.value = false
        }
    }
}

internal fun addLink(
    scope: CoroutineScope,
    selectedCourse: MutableState<SchoolCourseDto?>,
    linkTitle: MutableState<String>,
    error: MutableState<String?>,
    linkUrl: MutableState<String>,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    materials: MutableState<List<SchoolMaterialDto>>,
    showLinkForm: MutableState<Boolean>,
) {
    val course = selectedCourse.value ?: return
    if (linkTitle.value.trim().length < 2) {
        error.value = "Escribe un título para el material"
        return
    }
    if (!linkUrl.value.trim().startsWith("http")) {
        error.value = "El enlace debe empezar con http:// o https://"
        return
    }
    scope.launch {
        busy.value = true
        error.value = null
        notice.value = null
        try {
            repository.schoolMaterialLink(course.id, linkTitle.value.trim(), linkUrl.value.trim())
            materials.value = repository.schoolMaterials(course.id)
            linkTitle.value = ""
            linkUrl.value = ""
            showLinkForm.value = false
            notice.value = "Enlace agregado."
        } catch (err: Exception) {
            error.value = err.message ?: "No se pudo agregar el enlace"
        } finally {
            busy.value = false
        }
    }
}

internal fun createTask(
    scope: CoroutineScope,
    selectedCourse: MutableState<SchoolCourseDto?>,
    taskTitle: MutableState<String>,
    error: MutableState<String?>,
    taskDue: MutableState<String>,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    taskInstructions: MutableState<String>,
    assignments: MutableState<List<SchoolAssignmentDto>>,
    showTaskForm: MutableState<Boolean>,
) {
    val course = selectedCourse.value ?: return
    if (taskTitle.value.trim().length < 3) {
        error.value = "Escribe el título de la tarea"
        return
    }
    // dueIso has three results: null means no date was typed, an empty string means a typed date
    // is invalid, and anything else is the timestamp to send.
    val due = dueIso(taskDue)
    // Una cadena vacía indica una fecha escrita pero inválida.
    if (due != null && due.isEmpty()) {
        error.value = "La fecha va como 2026-12-05 (año, mes y día)"
        return
    }
    scope.launch {
        busy.value = true
        error.value = null
        notice.value = null
        try {
            repository.schoolAssignmentCreate(
                course.id,
                taskTitle.value.trim(),
                taskInstructions.value.trim().ifBlank { null },
                due,
            )
            assignments.value = repository.schoolAssignments(course.id)
            taskTitle.value = ""
            taskInstructions.value = ""
            taskDue.value = ""
            showTaskForm.value = false
            notice.value = "Tarea creada."
        } catch (err: Exception) {
            error.value = err.message ?: "No se pudo crear la tarea"
        } finally {
            busy.value = false
        }
    }
}

/**
 * Returns without doing anything when no session is open. Unlike the other actions it leaves
 * notice untouched.
 */
internal fun loadAttendance(
    scope: CoroutineScope,
    activeSession: MutableState<ClassSessionDto?>,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    activeAttendance: MutableState<ClassAttendanceDto?>,
) {
    val live = activeSession.value ?: return
    scope.launch {
        busy.value = true
        error.value = null
        try {
            activeAttendance.value = repository.classSessionAttendance(live.id)
        } catch (err: Exception) {
            error.value = err.message ?: "No se pudo leer la asistencia"
        } finally {
            busy.value = false
        }
    }
}

internal fun startClass(
    scope: CoroutineScope,
    selectedCourse: MutableState<SchoolCourseDto?>,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    activeSession: MutableState<ClassSessionDto?>,
    activeAttendance: MutableState<ClassAttendanceDto?>,
) {
    val course = selectedCourse.value ?: return
    scope.launch {
        busy.value = true
        error.value = null
        notice.value = null
        try {
            val joined = repository.classSessionStart(course.id)
            activeSession.value = joined.session
            // The status "host" means this call opened the class. Any other status means a class
            // was already open, and the status text is shown verbatim.
            notice.value = if (joined.status == "host") {
                "Clase abierta. Admite a los alumnos desde la sala de espera."
            } else {
                "Ya había una clase abierta: entraste como ${joined.status}."
            }
            // A failed attendance read does not fail the start: runCatching turns it into null and
            // the class stays open.
            activeAttendance.value = runCatching { repository.classSessionAttendance(joined.session.id) }.getOrNull()
        } catch (err: Exception) {
            error.value = err.message ?: "No se pudo abrir la clase"
        } finally {
            busy.value = false
        }
    }
}

internal fun endClass(
    scope: CoroutineScope,
    activeSession: MutableState<ClassSessionDto?>,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    activeAttendance: MutableState<ClassAttendanceDto?>,
) {
    val live = activeSession.value ?: return
    scope.launch {
        busy.value = true
        error.value = null
        notice.value = null
        try {
            repository.classSessionEnd(live.id)
            // The session is cleared before the attendance read, but the id captured in live is
            // still used to fetch that session's final attendance.
            activeSession.value = null
            notice.value = "Clase cerrada. La asistencia de la sesión quedó guardada."
            activeAttendance.value = runCatching { repository.classSessionAttendance(live.id) }.getOrNull()
        } catch (err: Exception) {
            error.value = err.message ?: "No se pudo cerrar la clase"
        } finally {
            busy.value = false
        }
    }
}

/**
 * Reports through setter lambdas so it can run inside LaunchedEffect without holding the state
 * objects. On failure the previous course list is left as it was.
 */
private suspend fun loadCourses(
    repository: AuthRepository,
    classroomId: String,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setCourses: (List<SchoolCourseDto>) -> Unit,
) {
    setLoading(true)
    setError(null)
    try {
        setCourses(repository.schoolCourses(classroomId))
    } catch (err: Exception) {
        setError(err.message ?: "No se pudieron cargar los cursos")
    } finally {
        setLoading(false)
    }
}

/**
 * The three requests run one after another. If one throws, the later ones are skipped and values
 * already set stay in place.
 */
internal suspend fun loadDetail(
    repository: AuthRepository,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setMaterials: (List<SchoolMaterialDto>) -> Unit,
    setAssignments: (List<SchoolAssignmentDto>) -> Unit,
    setSession: (ClassSessionDto?) -> Unit,
    setAttendance: (ClassAttendanceDto?) -> Unit,
    course: SchoolCourseDto,
) {
    setLoading(true)
    setError(null)
    try {
        setMaterials(repository.schoolMaterials(course.id))
        setAssignments(repository.schoolAssignments(course.id))
        setSession(repository.classSessionActive(course.id))
        // Attendance is cleared on every course load and is filled only when loadAttendance or
        // startClass asks for it.
        setAttendance(null)
    } catch (err: Exception) {
        setError(err.message ?: "No se pudo cargar el curso")
    } finally {
        setLoading(false)
    }
}

/**
 * Tries Instant.parse first, then OffsetDateTime, and shows the result as a date in America/Lima.
 * For example, 2026-12-06T04:59:00Z becomes 2026-12-05.
 */
internal fun dueLabel(dueAt: String?): String? {
    if (dueAt.isNullOrBlank()) return null
    val instant = runCatching { Instant.parse(dueAt) }
        .getOrElse { runCatching { OffsetDateTime.parse(dueAt).toInstant() }.getOrNull() }
        ?: return dueAt.take(10)
    return instant.atZone(ZoneId.of("America/Lima")).toLocalDate().toString()
}

/** La entrega queda registrada hasta fin del día seleccionado (hora de Lima). */
internal fun dueIso(state: MutableState<String>): String? {
    val raw = state.value.trim()
    if (raw.isEmpty()) return null
    // The regex enforces the shape: "2026-1-5" fails here and becomes the invalid-date empty
    // string.
    if (!raw.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
        return ""
    }
    // LocalDate.parse is strict, so a date with the right shape but impossible values, such as
    // 2026-02-30, also returns "".
    val date = runCatching { LocalDate.parse(raw) }.getOrNull() ?: return ""
    // For example, "2026-12-05" becomes "2026-12-05T23:59:00-05:00", which ends the day at 23:59
    // rather than 23:59:59.
    return "${date}T23:59:00-05:00"
}
