/*
 * Bundles a course, repository and six Compose state holders so one suspend call can load course
 * detail and publish the results into those holders.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ClassAttendanceDto
import pe.midanex.app.data.ClassSessionDto
import pe.midanex.app.data.SchoolAssignmentDto
import pe.midanex.app.data.SchoolCourseDto
import pe.midanex.app.data.SchoolMaterialDto

internal class LoadDetailEffect(
    private val course: SchoolCourseDto,
    private val repository: AuthRepository,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val materials: MutableState<List<SchoolMaterialDto>>,
    private val assignments: MutableState<List<SchoolAssignmentDto>>,
    private val classSession: MutableState<ClassSessionDto?>,
    private val attendance: MutableState<ClassAttendanceDto?>,
) {
    /**
     * Suspend, so it must run inside a coroutine, such as a launched effect.
     */
    suspend operator fun invoke() {
        // Each lambda only assigns one state holder, so composables reading those holders
        // recompose; arguments are positional and must stay in loadDetail's parameter order.
        loadDetail(
            repository, { busy.value = it }, { error.value = it }, { materials.value = it },
            { assignments.value = it }, { classSession.value = it }, { attendance.value = it }, course,
        )
    }
}
