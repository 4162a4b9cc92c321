/*
 * A Compose dialog that collects an entry time, a late-from time, an exit time, a set of weekdays
 * and a level filter, and saves them as a school schedule through the repository. The raw text is
 * kept in saveable state and re-validated on every recomposition: parseHora normalizes each time
 * to "HH:mm" and ordenDeHoras checks their order. The first failing check becomes the label of the
 * disabled save button. Saving runs in the dialog's coroutine scope, sets busy while it waits, and
 * then either passes a summary to onSaved or shows the exception message at the top.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.DialogProperties
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiNotice
import pe.midanex.app.ui.components.MakiNoticeTone
import pe.midanex.app.ui.components.MakiPickChip
import pe.midanex.app.ui.components.MakiPickChipRow
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.theme.MakiSpacing
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** Días de la semana (1=lunes … 7=domingo), en orden de cuadrícula. */
private val DIAS = listOf(1 to "L", 2 to "M", 3 to "X", 4 to "J", 5 to "V", 6 to "S", 7 to "D")

/** Acepta "7:30" o "07:30" y devuelve siempre "HH:mm" (24h); si no es una hora válida, null. */
private fun parseHora(raw: String): String? {
    val clean = raw.trim()
    // The shape check comes first, so inputs such as "730" or "7:3" are rejected before parsing.
    if (!Regex("^\\d{1,2}:\\d{2}$").matches(clean)) return null
    // The "H:mm" pattern accepts a one- or two-digit hour, and LocalTime rejects out-of-range
    // values such as "25:00". The resulting exception is turned into null.
    val parsed = runCatching { LocalTime.parse(clean, DateTimeFormatter.ofPattern("H:mm")) }.getOrNull() ?: return null
    // Re-formatting pads the hour, so "7:30" comes out as "07:30". That is the form the rest of
    // the dialog and the repository receive.
    return parsed.format(DateTimeFormatter.ofPattern("HH:mm"))
}

/** Comprueba entrada < tardanza <= salida; si falta alguna hora, no bloquea. */
private fun ordenDeHoras(entry: String?, late: String?, exit: String?): Boolean {
    // A null here means a blank or malformed field, and the dialog's earlier checks already report
    // those.
    if (entry == null || late == null || exit == null) return true // se valida el formato aparte
    // The default ISO parse accepts the "HH:mm" strings produced by parseHora.
    val a = LocalTime.parse(entry)
    val b = LocalTime.parse(late)
    val c = LocalTime.parse(exit)
    // Tardiness must start strictly after entry but may equal exit. For example, 07:30, 07:30,
    // 13:00 fails, while 07:30, 08:00, 08:00 passes.
    return a < b && b <= c
}

/**
 * Horario del colegio: junta las horas, los días y las aulas a las que se aplica,
 * muestra el resumen y lo guarda. Si el guardado falla, se muestra su mensaje.
 */
@Composable
fun SchoolScheduleDialog(
    repository: AuthRepository,
    school: SchoolDto,
    onDismiss: () -> Unit,
    onSaved: (message: String) -> Unit,
) {
    // This scope is cancelled when the dialog leaves composition, and a save still in flight is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    // The filter is keyed on the school id and its classrooms, so it only reruns when those
    // change. Archived classrooms are left out of both the count and the ids sent.
    val classrooms = remember(school.id, school.classrooms) { school.classrooms.filter { it.status != "archived" } }

    // The three time fields use rememberSaveable, so typed text survives recreation. busy and
    // error use plain remember and start fresh.
    var entry by rememberSaveable { mutableStateOf("") }
    var lateAfter by rememberSaveable { mutableStateOf("") }
    var exit by rememberSaveable { mutableStateOf("") }
    // Days are stored as a comma-separated string of weekday numbers and parsed back on each pass.
    var daysRaw by rememberSaveable { mutableStateOf("1,2,3,4,5") } // lunes a viernes por defecto
    // The value is compared directly against each classroom's level.
    var target by rememberSaveable { mutableStateOf("todas") } // "todas" | "primaria" | "secundaria"
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Pieces that are not numbers are dropped. "1, 2,x" becomes [1, 2], and an empty string
    // becomes an empty list, which the validation reports.
    val days = daysRaw.split(",").mapNotNull { it.trim().toIntOrNull() }.sorted()
    val entryHora = parseHora(entry)
    val lateHora = parseHora(lateAfter)
    val exitHora = parseHora(exit)
    // "todas" keeps every active classroom, and any other value keeps only classrooms whose level
    // matches exactly.
    val targetAulas = classrooms.filter { target == "todas" || it.level == target }

    // Orden: validar todo ANTES de que el usuario pueda mandar nada al servidor.
    val motivo = when {
        // Checks run top to bottom and the first match wins. For example, entry "7:30" with late
        // "7:00" passes the format checks and stops at the order check.
        entry.isBlank() -> "Escribe la hora de entrada (por ejemplo 07:30)"
        entryHora == null -> "La entrada va como 07:30"
        lateAfter.isBlank() -> "Escribe desde qué hora cuenta la tardanza"
        lateHora == null -> "La tardanza va como 08:30"
        exit.isBlank() -> "Escribe la hora de salida"
        exitHora == null -> "La salida va como 13:00"
        !ordenDeHoras(entryHora, lateHora, exitHora) -> "La tardanza va después de la entrada y antes de la salida"
        days.isEmpty() -> "Marca al menos un día"
        // The save is blocked when the chosen level has no active classrooms, even though "todas"
        // sends no ids.
        targetAulas.isEmpty() -> "No hay aulas en ese nivel"
        else -> null
    }

    // confirmButton is empty because the save button lives inside the content. Clicking outside is
    // disabled so a half-filled form is not lost.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { MakiDialogTitle("Horario del colegio", onDismiss = onDismiss) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The error notice sits outside the scrolling column, so it stays visible at the
                // top.
                error?.let {
                    MakiNotice(it, tone = MakiNoticeTone.ERROR)
                    Spacer(Modifier.height(MakiSpacing.m))
                }

                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    MakiNotice(
                        "Sin horario no se cuentan tardanzas: pon las horas de tu colegio.",
                        tone = MakiNoticeTone.INFO,
                    )
                    Spacer(Modifier.height(MakiSpacing.m))

                    // Teclado numérico; solo se aceptan dígitos y ":" (máximo 5 caracteres).
                    OutlinedTextField(
                        value = entry,
                        onValueChange = { entry = it.filter { c -> c.isDigit() || c == ':' }.take(5) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Hora de entrada") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(MakiSpacing.s))
                    OutlinedTextField(
                        value = lateAfter,
                        onValueChange = { lateAfter = it.filter { c -> c.isDigit() || c == ':' }.take(5) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Tarde a partir de") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(MakiSpacing.s))
                    OutlinedTextField(
                        value = exit,
                        onValueChange = { exit = it.filter { c -> c.isDigit() || c == ':' }.take(5) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Hora de salida") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )

                    Spacer(Modifier.height(MakiSpacing.l))
                    Text("Días", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(MakiSpacing.s))
                    // The seven days split into rows of four and three, with Monday through
                    // Thursday on the first row.
                    DIAS.chunked(4).forEachIndexed { fila, grupo ->
                        if (fila > 0) Spacer(Modifier.height(MakiSpacing.s))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            grupo.forEachIndexed { i, (iso, label) ->
                                if (i > 0) Spacer(Modifier.width(MakiSpacing.s))
                                MakiPickChip(
                                    label = label,
                                    selected = iso in days,
                                    onClick = {
                                        val updated = days.toMutableSet().apply { if (!add(iso)) remove(iso) }.sorted()
                                        daysRaw = updated.joinToString(",")
                                    },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // Rellena la última fila para que los días no se estiren a lo ancho.
                            repeat(4 - grupo.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }

                    Spacer(Modifier.height(MakiSpacing.l))
                    Text("Aplicar a", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(MakiSpacing.s))
                    // Changing the level recomputes targetAulas on the next pass, which updates
                    // the count text, the validation and the button label.
                    MakiPickChipRow(
                        options = listOf("todas" to "Todas", "primaria" to "Primaria", "secundaria" to "Secundaria"),
                        selected = target,
                        onSelect = { target = it },
                    )

                    Spacer(Modifier.height(MakiSpacing.s))
                    Text(
                        when (targetAulas.size) {
                            0 -> "No hay aulas activas en ese grupo."
                            1 -> "Se aplicará a 1 aula activa."
                            else -> "Se aplicará a ${targetAulas.size} aulas activas."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    Spacer(Modifier.height(MakiSpacing.xl))
                    MakiPrimaryButton(
                        text = motivo ?: if (targetAulas.size == 1) "Guardar horario en 1 aula" else "Guardar horario en ${targetAulas.size} aulas",
                        enabled = motivo == null && !busy,
                        loading = busy,
                        onClick = {
                            if (motivo != null) return@MakiPrimaryButton
                            scope.launch {
                                // Setting busy disables the button and shows the spinner. Any
                                // earlier error is cleared before the new attempt.
                                busy = true
                                error = null
                                try {
                                    // "todas" manda lista vacía y sin nivel; un nivel manda sus aulas y el nivel.
                                    val applyTo = if (target == "todas") emptyList() else targetAulas.map { it.id }
                                    val level = if (target == "todas") null else target
                                    // The non-null assertions below hold because the click handler
                                    // returns early unless motivo was null. That requires all
                                    // three times to have parsed.
                                    val result = repository.schoolScheduleSave(
                                        schoolId = school.id,
                                        classroomIds = applyTo,
                                        level = level,
                                        weekdays = days,
                                        entry = entryHora!!,
                                        exit = exitHora!!,
                                        lateAfter = lateHora!!,
                                    )
                                    // The summary uses the values returned by the repository, not
                                    // the local input. The dialog does not close itself, so
                                    // onSaved decides what happens next.
                                    onSaved(
                                        "Horario guardado en ${result.classrooms} aula(s): entrada ${result.entryTime}, tarde desde ${result.lateAfter}.",
                                    )
                                } catch (exception: Exception) {
                                    // Any exception's message is shown as is. The fixed text is
                                    // used only when the message is null.
                                    error = exception.message ?: "No se pudo guardar el horario"
                                } finally {
                                    // busy is reset in finally, so the button is enabled again
                                    // after either success or failure.
                                    busy = false
                                }
                            }
                        },
                    )
                    // A separate spinner is shown below the button while the save is in progress,
                    // in addition to the button's own loading state.
                    if (busy) {
                        Spacer(Modifier.height(MakiSpacing.m))
                        CircularProgressIndicator()
                    }
                }
            }
        },
        confirmButton = {},
        properties = DialogProperties(dismissOnClickOutside = false),
    )
}
