/*
 * Draws the schools dialog body and sends each user action back into state that the caller owns.
 * The class stores no state of its own: every field is a MutableState or a callback passed in.
 * invoke() reads these during composition, and the lambdas it gives to the form, detail and list
 * composables write back to them, which triggers the next recomposition. The body is chosen in a
 * fixed order: loading first, then the register form, then the selected school, otherwise the
 * list. Network work goes to top-level helpers, which get the scope, the repository and the state
 * holders they report through.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolChildDto
import pe.midanex.app.data.SchoolClassroomDto
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.data.SchoolGroupDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiNotice
import pe.midanex.app.ui.components.MakiNoticeTone
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * `selected` is a plain value fixed when the class is built, while `selectedId` is a MutableState.
 * Clearing `selectedId` does not change which body this instance draws; the detail body stays
 * until an instance built with a null `selected` is composed.
 */
internal class SchoolsDialogContent(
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

    // As an invoke operator, an instance is called like a composable function, for example
    // `content()`.
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(MakiSpacing.L)) {
            // An open form takes priority for the title, ahead of a selected school. The school
            // name appears as a subtitle only when a school is selected and the form is closed.
            MakiDialogTitle(
                if (showForm.value) "Registrar mi colegio" else if (selected != null) "Colegio" else "Colegios",
                onDismiss,
                subtitle = if (selected != null && !showForm.value) selected.name else null,
            )
            // Error takes precedence over notice. If both are set, only the error text is shown,
            // with the ERROR tone.
            val message = error.value ?: notice.value
            if (message != null) {
                Spacer(Modifier.height(MakiSpacing.M))
                // The "Verificar" action appears only on errors while the phone is unverified. It
                // opens phone verification, which is what the blocked register step below asks
                // for.
                MakiNotice(
                    message,
                    tone = if (error.value != null) MakiNoticeTone.ERROR else MakiNoticeTone.OK,
                    actionLabel = if (error.value != null && !phoneVerified) "Verificar" else null,
                    onAction = if (error.value != null && !phoneVerified) onOpenPhoneVerification else null,
                )
            }
            Spacer(Modifier.height(MakiSpacing.L))
            // weight(1f, fill = false) lets this column shrink to its content but never grow past
            // the space that is left. The title and banner stay in place while only the body
            // scrolls.
            Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                // Loading is checked first, so the form or detail never shows while schools are
                // loading, even if their flags are already set.
                if (loading.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(MakiSpacing.S))
                        Text("Cargando tus colegios\u2026", style = MaterialTheme.typography.bodyMedium)
                    }
                } else if (showForm.value) {
                    // The RUC filter drops non-digits before truncating. For example, "20-123 456
                    // 789 01" becomes "2012345678901" and then "20123456789".
                    SchoolRegisterForm(
                        name.value,
                        { name.value = it },
                        ruc.value,
                        // RUC: digits only, at most 11
                        { value -> ruc.value = value.filter { it.isDigit() }.take(11) },
                        address.value,
                        { address.value = it },
                        department.value,
                        { department.value = it },
                        province.value,
                        { province.value = it },
                        district.value,
                        { district.value = it },
                        busy.value,
                        {
                            // Cancel clears the error so a message raised in the form does not
                            // carry over. Hiding the form returns to whichever body `selected`
                            // picks.
                            error.value = null
                            showForm.value = false
                        },
                        {
                            // createSchool is handed the form fields, busy, error, notice,
                            // schools, selectedId and showForm. Any result it produces reaches
                            // this screen only through those states.
                            createSchool(
                                scope, name, error, ruc, repository, busy, notice, address, department,
                                province, district, schools, selectedId, showForm,
                            )
                        },
                    )
                } else if (selected != null) {
                    // Groups of this school, followed by the user's groups that belong to it, without duplicates
                    val schoolGroupList = (schoolGroups.value + groups.value.filter { it.schoolId == selected.id })
                        .distinctBy { it.conversationId }
                    // distinctBy keeps the first item for each conversationId, so an entry from
                    // schoolGroups wins over a duplicate from groups. For example, schoolGroups
                    // [A(c1)] and a matching groups entry B(c1) give [A]; groups for other schools
                    // are filtered out before the merge.
                    SchoolDetailBody(
                        selected,
                        busy.value,
                        showAddClassroom.value,
                        level.value,
                        { value ->
                            level.value = value
                            // Any level change empties the grade picks, so grades never carry over
                            // from one level to another; section picks are kept.
                            gradePicks.value = ""
                        },
                        pickedSet(gradePicks.value),
                        { value -> gradePicks.value = togglePick(gradePicks.value, value) },
                        pickedSet(sectionPicks.value),
                        { value -> sectionPicks.value = togglePick(sectionPicks.value, value) },
                        { submitSchool(scope, repository, busy, error, notice, schools, selected) },
                        {
                            // Every time the add-classroom panel opens, it starts with no level,
                            // grades or sections chosen, whatever was picked the last time.
                            level.value = ""
                            gradePicks.value = ""
                            sectionPicks.value = ""
                            showAddClassroom.value = true
                        },
                        { showAddClassroom.value = false },
                        {
                            createClassrooms(
                                scope, level, error, gradePicks, sectionPicks, repository, busy, notice,
                                schools, showAddClassroom, selected,
                            )
                        },
                        { showCoursesBulk.value = true },
                        { showSchedule.value = true },
                        { classroom ->
                            scope.launch {
                                // Unlike the other actions, which get the scope and launch their
                                // own work, reactivation runs in a coroutine launched right here
                                // from the click.
                                reactivateClassroom(repository, classroom, selected, busy, error, notice, schools)
                            }
                        },
                        {
                            // Going back also hides the add-classroom panel, so it is not already
                            // open the next time a school is shown.
                            selectedId.value = null
                            showAddClassroom.value = false
                        },
                        schoolGroupList,
                        { syncGroups(scope, repository, busy, error, notice, schoolGroups, groups, selected) },
                        { id ->
                            onOpenConversation(id)
                            // The dialog closes only after the conversation id has been passed on.
                            onDismiss()
                        },
                        { classroom -> classroomForCourses.value = classroom },
                        { showAttendance.value = true },
                    )
                } else {
                    // The code filter upper-cases before filtering and truncating. For example,
                    // "ab-12 cd" becomes "AB12CD", and "abcd efgh ij" becomes "ABCDEFGHIJ", cut to
                    // "ABCDEFGH".
                    SchoolsListBody(
                        children.value,
                        groups.value,
                        schools.value,
                        showRedeem.value,
                        codeInput.value,
                        busy.value,
                        // Code: upper-case letters and digits only, at most 8
                        { value -> codeInput.value = value.uppercase().filter { it.isLetterOrDigit() }.take(8) },
                        { redeemCode(scope, codeInput, error, repository, busy, notice, children, showRedeem) },
                        {
                            // Cancelling the redeem panel also empties the input, so reopening it
                            // starts blank.
                            showRedeem.value = false
                            codeInput.value = ""
                        },
                        { showRedeem.value = true },
                        { school ->
                            openSchool(scope, selectedId, error, notice, schoolGroups, repository, busy, schools, school)
                        },
                        { id ->
                            onOpenConversation(id)
                            onDismiss()
                        },
                        { showFees.value = true },
                        {
                            // Registering a school needs a verified phone. Without one, the form
                            // stays closed and the error banner above offers the "Verificar" action.
                            if (phoneVerified) {
                                // Both banners are cleared first, so an earlier error or notice is
                                // not shown above the new form.
                                error.value = null
                                notice.value = null
                                showForm.value = true
                            } else {
                                // This error shows through the message banner at the top. Because
                                // the phone is unverified, it carries the "Verificar" action.
                                error.value = "Para registrar un colegio primero verifica tu celular."
                            }
                        },
                    )
                }
            }
        }
    }
}
