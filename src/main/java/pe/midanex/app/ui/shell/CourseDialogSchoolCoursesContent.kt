/*
 * Renders the body of one classroom's course dialog with Compose. It shows a spinner while
 * loading, the course list with a create-course form, or the detail of the selected course. All
 * screen state comes in as MutableState holders owned by the caller. The UI reads them to choose
 * what to draw and passes the same holders to helpers such as createCourse, addLink, createTask,
 * startClass, loadAttendance, endClass and LoadDetailEffect, so any value those helpers write
 * shows up on the next recomposition. The `selected` holder is the switch between the list and the
 * detail views.
 */
package pe.midanex.app.ui.shell

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ClassAttendanceDto
import pe.midanex.app.data.ClassSessionDto
import pe.midanex.app.data.SchoolAssignmentDto
import pe.midanex.app.data.SchoolCourseDto
import pe.midanex.app.data.SchoolMaterialDto
import pe.midanex.app.ui.components.MakiPrimaryButton

/**
 * Contenido del diálogo de cursos del aula: lista de cursos y detalle del curso elegido
 * (conversación, material, tareas, clase en línea y asistencia).
 */
internal class CourseDialogSchoolCoursesContent(
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val classroomId: String,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val loading: MutableState<Boolean>,
    private val selected: MutableState<SchoolCourseDto?>,
    private val courses: MutableState<List<SchoolCourseDto>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val materials: MutableState<List<SchoolMaterialDto>>,
    private val assignments: MutableState<List<SchoolAssignmentDto>>,
    private val classSession: MutableState<ClassSessionDto?>,
    private val attendance: MutableState<ClassAttendanceDto?>,
    private val showCourseForm: MutableState<Boolean>,
    private val courseName: MutableState<String>,
    private val notice: MutableState<String?>,
    private val onOpenConversation: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val showLinkForm: MutableState<Boolean>,
    private val linkTitle: MutableState<String>,
    private val linkUrl: MutableState<String>,
    private val assignmentFor: MutableState<SchoolAssignmentDto?>,
    private val showTaskForm: MutableState<Boolean>,
    private val taskTitle: MutableState<String>,
    private val taskInstructions: MutableState<String>,
    private val taskDue: MutableState<String>,
    private val classCallLive: MutableState<ClassSessionDto?>,
    private val showWaiting: MutableState<Boolean>,
) {
    // Draws one of three views in the same scrolling column, checked in order: a spinner while
    // `loading` is true, the list when `selected` is null, otherwise the detail of the selected
    // course. The notice, error and busy blocks at the end follow whichever view is shown,
    // including the loading one.
    @Composable
    operator fun invoke() {
                    // The whole dialog body scrolls as one column. rememberScrollState keeps the
                    // scroll position across recompositions, so editing a form field does not jump
                    // back to the top.
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        // While loading, neither the list nor the detail is drawn. Only this
                        // spinner and the trailing notice, error and busy blocks appear.
                        if (loading.value) {
                            CircularProgressIndicator()
                        } else if (selected.value == null) {
                            // LISTA de cursos del aula.
                            if (courses.value.isEmpty()) {
                                // The empty message is shown in addition to the create-course
                                // controls below, so a classroom with no courses can still create
                                // its first one.
                                Text(
                                    "Este aula todavía no tiene cursos.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Each course gets its own remembered click handler. Keying it on the
                            // course object rebuilds the lambda when that course changes, so a
                            // click never selects a stale copy.
                            courses.value.forEach { course ->
                                val onSelectCourse: () -> Unit = remember(course, scope, repository) {
                                    {
                                        // `selected` is set before the load starts. The view
                                        // switches to the detail at once while LoadDetailEffect
                                        // fills materials, assignments, session and attendance
                                        // through the holders it receives.
                                        selected.value = course
                                        scope.launch {
                                            // The effect object is built and invoked inside the
                                            // launched coroutine, so its work runs in `scope` and
                                            // not during composition. These course buttons have no
                                            // busy-based enabled flag.
                                            LoadDetailEffect(
                                                course, repository, busy, error, materials, assignments,
                                                classSession, attendance,
                                            )()
                                        }
                                    }
                                }
                                // The button content calls the label object's invoke through
                                // with(...). Its receiver is the course being listed.
                                TextButton(onClick = onSelectCourse) { with(CourseTextLabel(course)) { invoke() } }
                            }
                            Spacer(Modifier.height(8.dp))
                            // `showCourseForm` toggles between the "Nuevo curso" button and the
                            // inline form. Both "Cancelar" and the creation flow change this flag.
                            if (showCourseForm.value) {
                                // The text field writes straight into the `courseName` holder. The
                                // same holder goes to createCourse, so the field and the helper
                                // share one value.
                                OutlinedTextField(
                                    value = courseName.value,
                                    onValueChange = { courseName.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Nombre del curso") },
                                    singleLine = true,
                                )
                                // La etiqueta del botón indica lo que falta mientras el nombre sea corto.
                                val cReady = courseName.value.trim().length >= 3
                                // The readiness check trims first. For example, "  Ab " trims to
                                // "Ab" (length 2), which gives the prompt text, while "Arte"
                                // (length 4) gives "Crear curso". `cReady` only chooses the label:
                                // the button's enabled flag depends on `busy` alone.
                                val labelMuyReady =  if (cReady) "Crear curso" else "Escribe el nombre del curso"
                                // The remembered lambda passes the state holders, not their
                                // current values. That is why courseName can stay out of the keys:
                                // the cached click handler does not freeze the text typed when it
                                // was created.
                                val btnCreate: () -> Unit = remember(scope, repository, classroomId) {
                                    {
                                        // The classroom id and every holder the creation may touch
                                        // go to createCourse: the name, error, busy, notice, the
                                        // course list and the form flag.
                                        createCourse(
                                            scope, courseName, error, repository, classroomId,
                                            busy, notice, courses, showCourseForm,
                                        )
                                    }
                                }
                                // The button is disabled while `busy` is true. Any work in
                                // progress blocks a second creation request from this button.
                                MakiPrimaryButton(
                                    text = labelMuyReady,
                                    onClick = btnCreate,
                                    enabled = !busy.value,
                                )
                                // "Cancelar" only hides the form. The text in `courseName` stays
                                // in the holder and shows again the next time the form opens.
                                TextButton(onClick = { showCourseForm.value = false }) { Text("Cancelar") }
                            } else {
                                // The form-opening button is also gated by `busy`, unlike the
                                // "Cancelar" button above.
                                MakiPrimaryButton(
                                    text = "Nuevo curso",
                                    onClick = { showCourseForm.value = true },
                                    enabled = !busy.value,
                                )
                            }
                        } else {
                            // The `!!` holds here because this branch runs only when the check
                            // above found `selected` non-null in this composition.
                            val course = selected.value!!
                            // The id is copied into a local val, so the null check below
                            // smart-casts it and the click lambda gets a non-null String.
                            val conversationId = course.conversationId
                            if (conversationId != null) {
                                // The conversation is opened before the dialog is dismissed. The
                                // button is drawn only for courses that carry a conversation id.
                                TextButton(onClick = {
                                    onOpenConversation(conversationId)
                                    onDismiss()
                                }) { Text("Abrir conversación") }
                            }
                            HorizontalDivider()
                            Text("Material", fontWeight = FontWeight.Bold)
                            // The empty message and the list read the same `materials` value, so
                            // exactly one of them shows content.
                            if (materials.value.isEmpty()) {
                                Text(
                                    "Sin material todavía.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Each material is a plain bullet line with its title and kind. The
                            // lines are not clickable.
                            materials.value.forEach { m ->
                                Text(
                                    "• ${m.title} (${m.kind})",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            // The link form and the two material action buttons take turns: while
                            // the form is open, "Agregar enlace" and "Subir archivo" are hidden.
                            if (showLinkForm.value) {
                                OutlinedTextField(
                                    value = linkTitle.value,
                                    onValueChange = { linkTitle.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Título") },
                                    singleLine = true,
                                )
                                OutlinedTextField(
                                    value = linkUrl.value,
                                    onValueChange = { linkUrl.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Enlace (https://…)") },
                                    singleLine = true,
                                )
                                val cUrlReady = linkUrl.value.trim().startsWith("http")
                                val txtLabelUrlMuyReady =  if (cUrlReady) "Agregar enlace" else "Falta el enlace (https://…)"
                                // addLink receives `selected` as a holder, so the course is read
                                // when the click happens, not when the lambda was remembered.
                                val btnAddLink: () -> Unit = remember(scope, repository) {
                                    {
                                        addLink(
                                            scope, selected, linkTitle, error, linkUrl,
                                            repository, busy, notice, materials, showLinkForm,
                                        )
                                    }
                                }
                                // As with course creation, only `busy` disables this button. The
                                // URL check only changes its text.
                                MakiPrimaryButton(
                                    text = txtLabelUrlMuyReady,
                                    onClick = btnAddLink,
                                    enabled = !busy.value,
                                )
                                TextButton(onClick = { showLinkForm.value = false }) { Text("Cancelar") }
                            } else {
                                // Opening the link form is not gated by `busy`. Only the upload
                                // button below is.
                                TextButton(onClick = { showLinkForm.value = true }) { Text("Agregar enlace") }
                                TextButton(
                                    onClick = { picker.launch("*/*") },
                                    enabled = !busy.value,
                                ) {
                                    Text("Subir archivo")
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            HorizontalDivider()
                            Spacer(Modifier.height(8.dp))
                            Text("Tareas", fontWeight = FontWeight.Bold)
                            if (assignments.value.isEmpty()) {
                                Text(
                                    "Sin tareas todavía.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // `dueLabel` turns each assignment's `dueAt` into the text shown next
                            // to its title.
                            assignments.value.forEach { a ->
                                val label = dueLabel(a.dueAt)
                                // Picking an assignment only stores it in `assignmentFor`.
                                // Whatever reacts to that holder lives outside this class. The
                                // lambda is keyed on the assignment so each row targets its own
                                // item.
                                val onPickAssignment: () -> Unit = remember(a) {
                                    { assignmentFor.value = a }
                                }
                                TextButton(onClick = onPickAssignment, enabled = !busy.value) {
                                    with(AssignmentTextLabel(label, a)) { invoke() }
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            if (showTaskForm.value) {
                                OutlinedTextField(
                                    value = taskTitle.value,
                                    onValueChange = { taskTitle.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Título de la tarea") },
                                    singleLine = true,
                                )
                                OutlinedTextField(
                                    value = taskInstructions.value,
                                    onValueChange = { taskInstructions.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Instrucciones") },
                                )
                                // The filter drops any character that is not a digit or '-' before
                                // take(10) cuts the length. For example, "2026/12/05" becomes
                                // "20261205", and "2026-12-051" becomes "2026-12-05".
                                OutlinedTextField(
                                    value = taskDue.value,
                                    onValueChange = { v ->
                                        // YYYY-MM-DD: solo dígitos y guiones, máx 10.
                                        taskDue.value = v.filter { it.isDigit() || it == '-' }.take(10)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Fecha de entrega (AAAA-MM-DD)") },
                                    singleLine = true,
                                )
                                // Title readiness uses the same trimmed three-character rule as
                                // course names.
                                val cTaskReady = taskTitle.value.trim().length >= 3
                                // Because of the `&&`, the date is only checked after the title is
                                // ready. `dueIso` receives the holder, not its text.
                                val cDueReady = cTaskReady && dueIso(taskDue) != ""
                                // The label reports the first missing piece in order: title first,
                                // then date, then "Crear tarea". For example, title "Ab" with a
                                // valid date still shows the title prompt.
                                val txtLabelTask = if (!cTaskReady) "Escribe el título de la tarea" else if (!cDueReady) "La fecha va como 2026-12-05" else "Crear tarea"
                                // createTask gets the instructions and due holders as well as the
                                // title, plus `assignments` and `showTaskForm`, so it can update
                                // the list and close the form.
                                val btnCreateTask: () -> Unit = remember(scope, repository) {
                                    {
                                        createTask(
                                            scope, selected, taskTitle, error, taskDue,
                                            repository, busy, notice, taskInstructions, assignments, showTaskForm,
                                        )
                                    }
                                }
                                MakiPrimaryButton(
                                    text = txtLabelTask,
                                    onClick = btnCreateTask,
                                    enabled = !busy.value,
                                )
                                TextButton(onClick = { showTaskForm.value = false }) { Text("Cancelar") }
                            } else {
                                TextButton(onClick = { showTaskForm.value = true }) { Text("Nueva tarea") }
                            }
                            Spacer(Modifier.height(10.dp))
                            HorizontalDivider()
                            Spacer(Modifier.height(8.dp))

                            // Clase en línea
                            Text("Clase en línea", fontWeight = FontWeight.Bold)
                            // The session is read once into a local, so the null check and both
                            // branches below use the same snapshot during this composition.
                            val session = classSession.value
                            if (session == null) {
                                Text(
                                    "No hay clase abierta.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // startClass receives both `classSession` and `attendance`. It is
                                // handed every holder a newly opened class may need to fill.
                                val classStart: () -> Unit = remember(scope, repository) {
                                    {
                                        startClass(
                                            scope, selected, repository, busy, error, notice,
                                            classSession, attendance,
                                        )
                                    }
                                }
                                TextButton(onClick = classStart, enabled = !busy.value) {
                                    Text("Abrir clase")
                                }
                            } else {
                                // A null host name falls back to "el profesor". The count shown is
                                // the session's own `attendanceCount`, not the size of the loaded
                                // attendance rows.
                                Text(
                                    "Clase abierta por ${session.hostName ?: "el profesor"} · ${session.attendanceCount} presentes",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    "Sala de espera: los alumnos entran cuando el profesor los admite. No se graba.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Keyed on the session, so when a different session object arrives
                                // the button stores that one in `classCallLive`.
                                val btnEntry: () -> Unit = remember(session) {
                                    { classCallLive.value = session }
                                }
                                MakiPrimaryButton(
                                    text = "Entrar a la clase",
                                    onClick = btnEntry,
                                    enabled = !busy.value,
                                )
                                // The waiting-room and attendance buttons share one row, aligned
                                // to the top.
                                Row(verticalAlignment = Alignment.Top) {
                                    TextButton(
                                        onClick = { showWaiting.value = true },
                                        enabled = !busy.value,
                                    ) {
                                        Text("Sala de espera")
                                    }
                                    // loadAttendance gets the `classSession` holder and not the
                                    // local `session`, so it reads whichever session is current
                                    // when clicked.
                                    val classAsist: () -> Unit = remember(scope, repository) {
                                        {
                                            loadAttendance(
                                                scope, classSession, repository, busy, error, attendance,
                                            )
                                        }
                                    }
                                    TextButton(onClick = classAsist, enabled = !busy.value) {
                                        Text("Ver asistencia")
                                    }
                                }
                                // endClass also receives `attendance` and `notice`. Its results
                                // therefore land in the holders that the attendance block and the
                                // notice line below read.
                                val classEnd: () -> Unit = remember(scope, repository) {
                                    {
                                        endClass(
                                            scope, classSession, repository, busy, error, notice,
                                            attendance,
                                        )
                                    }
                                }
                                TextButton(onClick = classEnd, enabled = !busy.value) {
                                    Text("Cerrar clase")
                                }
                            }
                            // Lista de asistencia cuando está cargada (disponible también tras cerrar).
                            attendance.value?.let { a ->
                                Text(
                                    if (a.status == "ended") "Asistencia (clase cerrada)" else "Asistencia",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // The attendance block depends only on `attendance.value` and not
                                // on `classSession`. It keeps showing after the session goes null,
                                // and the "ended" status switches its heading.
                                if (a.rows.isEmpty()) {
                                    Text(
                                        "Nadie entró todavía.",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // Any role other than "host" is labelled "alumno", including roles
                                // this code does not name.
                                a.rows.forEach { r ->
                                    val who = if (r.role == "host") "profesor" else "alumno"
                                    Text(
                                        "• ${r.name} · $who · ${r.minutes} min",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }

                            Spacer(Modifier.height(8.dp))
                            // Going back only clears `selected`. The materials, assignments,
                            // session and attendance holders keep their values until the next
                            // course load writes them.
                            TextButton(onClick = { selected.value = null }) { Text("Volver a cursos") }
                        }
                        // Notices use the primary color and errors the error color. Both sit below
                        // whichever view is showing, so list and detail actions report in the same
                        // place.
                        if (notice.value != null) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                notice.value!!,
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (error.value != null) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                error.value!!,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // This second spinner is separate from the loading one. It marks work in
                        // progress started by the buttons, shown at the bottom of the column.
                        if (busy.value) {
                            Spacer(Modifier.height(8.dp))
                            CircularProgressIndicator()
                        }
                    }

    }

}

/**
 * Etiqueta de una tarea con su fecha de entrega.
 */
@Composable
private fun AssignmentLabel(
    label: String,
    a: SchoolAssignmentDto,
) {
    // The title and the given due label are joined with a middle dot, e.g. "Ensayo · 5 dic" for
    // title "Ensayo" and label "5 dic".
    Text("${a.title} · $label")
}

/**
 * Etiqueta de un curso en la lista del aula.
 */
@Composable
private fun SchoolCourseLabel(
    course: SchoolCourseDto,
) {
    // Only the course name is shown, with no other course fields.
    Text(course.name)
}
