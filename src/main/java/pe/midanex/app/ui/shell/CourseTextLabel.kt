/*
 * Shows a course's name with its material and assignment counts as one row text.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pe.midanex.app.data.SchoolCourseDto

internal class CourseTextLabel(
    private val course: SchoolCourseDto,
) {
    @Composable
    operator fun RowScope.invoke() {
        // A course "Álgebra" with 3 materials and 2 assignments renders "Álgebra · 3 mat. · 2
        // tarea(s)".
        Text("${course.name} · ${course.materialsCount} mat. · ${course.assignmentsCount} tarea(s)")
    }
}
