package pe.midanex.app.ui.school

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CashCloseDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiPrimaryButton

/**
 * El cierre del aula: proponer, verlo en detalle, firmar y anular. No se cierra
 * al tocar fuera; Atrás pasa por [goBack].
 */
@Composable
fun ClassroomCashCloseDialog(
    repository: AuthRepository,
    classroomId: String,
    classroomName: String,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The context is captured here because openPdf is called from a click handler, where
    // LocalContext cannot be read.
    val context = LocalContext.current

    // Los ayudantes reciben los estados; aquí se leen y escriben como propiedades.
    val closesState = remember { mutableStateOf(emptyList<CashCloseDto>()) }
    val closes by closesState
    val noticeState = remember { mutableStateOf<String?>(null) }
    val notice by noticeState
    // Loading starts as true, so neither the empty-list message nor the rows appear before the
    // first load settles.
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Only the step and form fields below are declared var, because this function assigns them;
    // the others are changed only inside the helpers.
    val stepState = remember { mutableStateOf<CloseStep>(CloseStep.List) }
    var step by stepState

    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val fromDateState = remember { mutableStateOf("") }
    var fromDate by fromDateState
    val toDateState = remember { mutableStateOf("") }
    var toDate by toDateState

    // Keyed on Unit, this loads once per entry into composition. A different classroomId passed to
    // the same instance does not trigger a new load.
    LaunchedEffect(Unit) { reload(repository, classroomId, loadingState, errorState, closesState, noticeState) }

    BackHandler { goBack(onDismiss, stepState) }

    // The header's back arrow calls onDismiss directly. Back, dismiss requests and Cerrar all go
    // through goBack, and only Cerrar is disabled while busy.
    AlertDialog(
        onDismissRequest = { goBack(onDismiss, stepState) },
        title = {
            MakiDialogTitle(
                title = "Cierre del periodo · $classroomName",
                onDismiss = onDismiss,
            )
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                notice?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                }

                if (loading) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator()
                        Text("  Abriendo los cierres…")
                    }
                } else when (val current = step) {
                    CloseStep.List -> {
                        if (closes.isEmpty()) {
                            Text(
                                "Todavía no hay ningún periodo cerrado. Al cerrarlo, ese rango queda en " +
                                    "solo lectura y se puede descargar en PDF.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // Each row's callbacks capture that row's close, so signing or cancelling
                        // acts on its own id.
                        closes.forEach { close ->
                            CloseRow(
                                close = close,
                                busy = busy,
                                onOpen = { step = CloseStep.Detail(close) },
                                onSign = {
                                    runAction(
                                        scope, busyState, errorState, repository, classroomId,
                                        loadingState, closesState, noticeState,
                                        "Listo: el periodo quedó cerrado con las dos firmas.",
                                    ) {
                                        repository.cashCloseSign(close.id)
                                    }
                                },
                                onCancel = {
                                    runAction(
                                        scope, busyState, errorState, repository, classroomId,
                                        loadingState, closesState, noticeState,
                                        "El cierre se anuló; el rango vuelve a aceptar movimientos.",
                                    ) {
                                        repository.cashCloseCancel(close.id)
                                    }
                                },
                            )
                        }

                        Spacer(Modifier.height(12.dp))
                        MakiPrimaryButton(
                            text = "Proponer cierre",
                            onClick = {
                                title = "Cierre del aula"
                                fromDate = LocalDate.now().withDayOfMonth(1).toString()
                                toDate = LocalDate.now().toString()
                                step = CloseStep.New
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    CloseStep.New -> {
                        // missing gets the state objects rather than their values, so it always
                        // reads what the fields hold now.
                        NewCloseForm(
                            title = title,
                            fromDate = fromDate,
                            toDate = toDate,
                            busy = busy,
                            missing = missing(titleState, fromDateState, toDateState),
                            onTitleChange = { title = it },
                            onFromChange = { fromDate = it },
                            onToChange = { toDate = it },
                            onPropose = {
                                runAction(
                                    scope, busyState, errorState, repository, classroomId,
                                    loadingState, closesState, noticeState,
                                    "Propuesta lista: ahora falta la segunda firma.",
                                ) {
                                    repository.classroomCashCloseCreate(classroomId, title.trim(), fromDate, toDate)
                                }
                                step = CloseStep.List
                            },
                        )
                    }

                    is CloseStep.Detail -> {
                        // This is the DTO captured when the row was opened. Reloading closesState
                        // does not replace it, so the detail can lag the list until step goes back
                        // to List.
                        val close = current.close
                        CloseDetail(
                            close = close,
                            busy = busy,
                            onSign = {
                                runAction(
                                    scope, busyState, errorState, repository, classroomId,
                                    loadingState, closesState, noticeState,
                                    "Listo: el periodo quedó cerrado con las dos firmas.",
                                ) {
                                    repository.cashCloseSign(close.id)
                                }
                                step = CloseStep.List
                            },
                            onDownloadPdf = { openPdf(scope, repository, context, busyState, errorState, close) },
                        )
                    }
                }

                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // This spinner appears below the current step without hiding it; the buttons are
                // disabled through the busy flag instead.
                if (busy) {
                    Spacer(Modifier.height(8.dp))
                    CircularProgressIndicator()
                }
            }
        },
        confirmButton = { TextButton(onClick = { goBack(onDismiss, stepState) }, enabled = !busy) { Text("Cerrar") } },
        properties = DialogProperties(
            dismissOnClickOutside = false,
        ),
    )

}
