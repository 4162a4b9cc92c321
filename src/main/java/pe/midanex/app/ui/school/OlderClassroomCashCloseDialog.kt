/*
 * Shows a classroom's cash closes on one screen that moves between a list, a create form and a
 * transparency view through the step state. All loaded data and form fields live in remembered
 * state here and are passed down to ClassroomCloses and CreateClassroomClose, together with
 * callbacks that write them back. Create, update, clone, archive, restore and sync calls all go
 * through runAction, which marks the screen busy, runs the call on the composition's scope,
 * reloads the list and then sets the notice or the error. Delete, restore and sync requests only
 * set state at first, and the matching confirm dialog at the end runs the action once it is
 * accepted.
 */
package pe.midanex.app.ui.school

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.time.LocalDate
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CashCloseDto

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ClassroomCashCloseDialog(
    repository: AuthRepository,
    classroomId: String,
    canCreate: Boolean,
    canCopy: Boolean,
    today: String,
    nextMonth: String,
    onBack: () -> Unit,
    onChanged: () -> Unit,
) {
    // This scope is tied to the composition, so any action still running is cancelled when the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    val closes = remember { mutableStateOf<List<CashCloseDto>>(emptyList()) }
    val notice = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val step = remember { mutableStateOf<CloseStep>(CloseStep.List) }
    val note = remember { mutableStateOf("") }
    val month = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val fromDate = remember { mutableStateOf("") }
    val toDate = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("Pagados") }
    val notes = remember { mutableStateOf("") }
    // A non-null delete or restore value, or sync set to true, shows the matching confirm dialog
    // below, and clearing it hides that dialog.
    val delete = remember { mutableStateOf<CashCloseDto?>(null) }
    val restore = remember { mutableStateOf<CashCloseDto?>(null) }
    val sync = remember { mutableStateOf(false) }

    // If the call fails, the old closes and notice stay and only error is set, from the exception
    // message or a fixed Spanish fallback. The finally block clears loading either way.
    suspend fun reload() {
        loading.value = true
        error.value = null
        try {
            val result = repository.classroomCashCloses(classroomId)
            closes.value = result.closes
            notice.value = result.notice
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo abrir los cierres del aula"
        } finally {
            loading.value = false
        }
    }

    // Runs the action, then reloads the list and shows the success text.
    fun runAction(success: String, block: suspend () -> Unit) {
        // The success text is set after reload because reload would otherwise replace it with the
        // server's notice. If block throws, reload is skipped, the notice is left unchanged, and
        // only error is set before busy clears.
        scope.launch {
            busy.value = true
            error.value = null
            try {
                block()
                reload()
                notice.value = success
            } catch (e: Exception) {
                error.value = e.message ?: "No se pudo completar la acción"
            } finally {
                busy.value = false
            }
        }
    }

    // From the create or transparency step, back returns to the list, and only from the list does
    // it leave through onBack.
    fun goBack() {
        if (step.value == CloseStep.List) onBack() else step.value = CloseStep.List
    }

    // Accepts only ISO dates such as 2026-03-01 after trimming, and any parse failure yields false
    // instead of throwing.
    fun dateOk(value: String): Boolean = runCatching {
        LocalDate.parse(value.trim())
    }.isSuccess

    // Returns one Spanish phrase for each unmet rule, and an empty list when the form is valid.
    // The order check runs only when both dates parse. A from date of 2026-03-10 with a to date of
    // 2026-03-01 adds the order phrase, while an unparsable date adds only its own format phrase.
    fun missing(): List<String> = buildList {
        if (title.value.trim().length < 3) add("el título (3 letras)")
        if (!dateOk(fromDate.value)) add("el desde como 2026-03-01")
        if (!dateOk(toDate.value)) add("el hasta como 2026-03-31")
        if (dateOk(fromDate.value) && dateOk(toDate.value)) {
            val from = LocalDate.parse(fromDate.value.trim())
            val to = LocalDate.parse(toDate.value.trim())
            if (to.isBefore(from)) add("un hasta igual o posterior al desde")
        }
    }

    // Keyed on classroomId, so the list loads on first composition and again whenever the
    // classroom changes.
    LaunchedEffect(classroomId) { reload() }

    // The bar title and the back arrow depend only on step, so they switch as soon as a callback
    // changes step.
    Scaffold(
        topBar = { TopAppBar(title = { Text(if (step.value == CloseStep.List) "Cierres del aula" else "Cierre del aula") }, navigationIcon = { IconButton(onClick = ::goBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }) },
    ) { pad ->
        when (step.value) {
            // Arguments are positional and most of them are Strings, so their order must match the
            // parameters of ClassroomCloses, because a swap would still compile. The transparency
            // callback moves on only when at least one close is loaded.
            CloseStep.List -> ClassroomCloses(
                pad,
                loading.value,
                busy.value,
                error.value,
                notice.value,
                closes.value,
                canCreate,
                canCopy,
                note.value,
                month.value,
                title.value,
                fromDate.value,
                toDate.value,
                mode.value,
                notes.value,
                { runAction(if (sync.value) "Cierres actualizados" else "Cierre corregido y sincronizado") { repository.updateClassroomCashClose(classroomId, toDate.value, title.value, fromDate.value, toDate.value, mode.value, notes.value) } },
                { onBack() },
                ::reload,
                { title.value = it },
                { fromDate.value = it },
                { toDate.value = it },
                { mode.value = it },
                { notes.value = it },
                { step.value = CloseStep.Create },
                { closes.value.firstOrNull()?.let { step.value = CloseStep.Transparency } },
                { runAction("Clonado a ${month.value}") { repository.cloneClassroomCashClose(classroomId, toDate.value, month.value) } },
                { month.value = it },
                { delete.value = it },
                { restore.value = it },
                { sync.value = true },
            )
            // The form gets missing() as a callback so it can check the fields itself. The two
            // submit callbacks differ only in whether the new close is also synced to students.
            CloseStep.Create -> CreateClassroomClose(
                pad,
                busy.value,
                title.value,
                fromDate.value,
                toDate.value,
                mode.value,
                notes.value,
                today,
                "Generar",
                { missing() },
                {
                    // The step changes only after the close is created and its copy is loaded, so
                    // a failure keeps the form on screen with the error set.
                    runAction("Cierre generado") {
                        val close = repository.classroomCashCloseCreate(classroomId, title.value, fromDate.value, toDate.value)
                        loadCashCopy(repository, close.id)
                        step.value = CloseStep.Transparency
                    }
                },
                {
                    // Sync comes after the step change, so a sync failure leaves the new close
                    // created and the transparency view showing, with the error set.
                    runAction("Cierre generado y listo para sincronizar") {
                        val close = repository.classroomCashCloseCreate(classroomId, title.value, fromDate.value, toDate.value)
                        loadCashCopy(repository, close.id)
                        step.value = CloseStep.Transparency
                        repository.syncReviewedClosesToAlumnos("Cierre marcado para enviarse a alumnos.", close.id)
                    }
                },
                { step.value = CloseStep.List },
                { title.value = it },
                { fromDate.value = it },
                { toDate.value = it },
                { mode.value = it },
                { notes.value = it },
            )
            CloseStep.Transparency -> CloseTransparency(pad)
        }
    }

    // The message names the close by month, or by displayTitle when month is blank. The state is
    // cleared before the action starts so the dialog closes at once.
    delete.value?.let {
        ConfirmDialog("Eliminar cierre", "Se eliminará ${it.month.ifBlank { it.displayTitle }}.", "Eliminar", { delete.value = null }) {
            delete.value = null
            runAction("Cierre eliminado") { repository.archiveClassroomCashClose(classroomId, it.id) }
        }
    }
    // The restore call sends only classroomId, so the chosen close supplies just the text of the
    // message.
    restore.value?.let {
        ConfirmDialog("Restaurar último cierre activo", "Se reactivará ${it.month.ifBlank { it.displayTitle }}. Primero debe estar eliminado.", "Restaurar", { restore.value = null }) {
            restore.value = null
            runAction("Cierre recuperado") { repository.restoreLatestClassroomCashClose(classroomId) }
        }
    }
    // Confirming syncs all regular closes of the classroom, not only the one shown.
    if (sync.value) {
        ConfirmDialog("Sincronizar con alumnos", "Esta acción modificará la información pública del alumno. ¿Desea continuar?", "Sincronizar", { sync.value = false }) {
            sync.value = false
            runAction("Cierres sincronizados con alumnos") { repository.syncAllRegularClassroomClosesToAlumnos(classroomId) }
        }
    }
}
