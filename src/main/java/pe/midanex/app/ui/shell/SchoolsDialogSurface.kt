/*
 * Wraps the school dialog's content in a rounded Material surface. SchoolsDialogSurface takes the
 * dialog's state holders, callbacks, coroutine scope and repository in its constructor. When
 * invoked from composition, it builds a SchoolsDialogContent with the same values and invokes it
 * inside the surface. No state is read or written here; the MutableState objects are passed
 * through as the same references, so writes made by the content reach the caller's holders.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolChildDto
import pe.midanex.app.data.SchoolClassroomDto
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.data.SchoolGroupDto
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Each constructor parameter matches a SchoolsDialogContent parameter of the same name. The
 * MutableState fields are shared holders rather than snapshots, so the caller keeps ownership and
 * sees changes made by the content. selected and phoneVerified are plain values fixed at
 * construction, so a new instance is needed for them to change.
 */
internal class SchoolsDialogSurface(
  private val selected: SchoolDto?,
  private val onDismiss: () -> Unit,
  private val phoneVerified: Boolean,
  private val onOpenPhoneVerification: () -> Unit,
  private val showForm: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val notice: MutableState<String?>,
  private val name: MutableState<String>,
  private val ruc: MutableState<String>,
  private val address: MutableState<String>,
  private val department: MutableState<String>,
  private val province: MutableState<String>,
  private val district: MutableState<String>,
  private val scope: CoroutineScope,
  private val repository: AuthRepository,
  private val selectedId: MutableState<String?>,
  private val level: MutableState<String>,
  private val gradePicks: MutableState<String>,
  private val sectionPicks: MutableState<String>,
  private val showAddClassroom: MutableState<Boolean>,
  private val showCoursesBulk: MutableState<Boolean>,
  private val showSchedule: MutableState<Boolean>,
  private val onOpenConversation: (String) -> Unit,
  private val showAttendance: MutableState<Boolean>,
  private val codeInput: MutableState<String>,
  private val showRedeem: MutableState<Boolean>,
  private val loading: MutableState<Boolean>,
  private val busy: MutableState<Boolean>,
  private val schools: MutableState<List<SchoolDto>>,
  private val schoolGroups: MutableState<List<SchoolGroupDto>>,
  private val groups: MutableState<List<SchoolGroupDto>>,
  private val classroomForCourses: MutableState<SchoolClassroomDto?>,
  private val children: MutableState<List<SchoolChildDto>>,
  private val showFees: MutableState<Boolean>,
) {
  // Because invoke is a @Composable operator, an instance is called like a function, as surface(),
  // and that call must be made from composition.
  @Composable
  operator fun invoke() {
    // The corner radius reuses the L spacing token, and the color comes from the current Material
    // color scheme, so it follows theme changes. The trailing () invokes the object built by
    // SchoolsDialogContent, which is what composes the content inside this surface.
    Surface(
      shape = RoundedCornerShape(MakiSpacing.L),
      color = MaterialTheme.colorScheme.surface,
    ) {
      // Forwards every field unchanged by name. A new SchoolsDialogContent parameter without a
      // default has to be added both here and to the constructor.
      SchoolsDialogContent(
        selected = selected,
        onDismiss = onDismiss,
        phoneVerified = phoneVerified,
        onOpenPhoneVerification = onOpenPhoneVerification,
        showForm = showForm,
        error = error,
        notice = notice,
        name = name,
        ruc = ruc,
        address = address,
        department = department,
        province = province,
        district = district,
        scope = scope,
        repository = repository,
        selectedId =selectedId,
        level = level,
        gradePicks = gradePicks,
        sectionPicks = sectionPicks,
        showAddClassroom = showAddClassroom,
        showCoursesBulk = showCoursesBulk,
        showSchedule = showSchedule,
        onOpenConversation = onOpenConversation,
        showAttendance = showAttendance,
        codeInput = codeInput,
        showRedeem = showRedeem,
        loading = loading,
        busy = busy,
        schools = schools,
        schoolGroups = schoolGroups,
        groups = groups,
        classroomForCourses = classroomForCourses,
        children = children,
        showFees = showFees,
      )()
    }
  }
}
