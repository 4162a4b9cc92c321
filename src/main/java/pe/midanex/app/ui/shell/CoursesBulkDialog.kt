/*
 * Dialog that creates one course in several of a school's classrooms with a single
 * `repository.schoolCoursesBulk` call. The user types a name or picks a frequent one, then toggles
 * classrooms, all of which start selected. The selection lives as a comma-joined id string in
 * saveable state. Each recomposition parses it into a set, and the count drives the preview text,
 * the button label and the enabled rule. `crear` sends the request, shows a spinner while `busy`
 * is true, and turns the created, skipped and failed counts into a summary for `onDone`; an
 * exception instead shows an error notice inside the dialog.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.ui.components.MakiDialogTitle
import pe.midanex.app.ui.components.MakiNotice
import pe.midanex.app.ui.components.MakiNoticeTone
import pe.midanex.app.ui.components.MakiPickChip
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.MakiTile
import pe.midanex.app.ui.components.MakiTileGrid
import pe.midanex.app.ui.theme.MakiSpacing

// Diálogo para CREAR UN CURSO en VARIAS aulas de un colegio de una sola
// vez: marcas las aulas (todas marcadas por defecto) y cada una recibe
// el curso con su chat.
private val CURSOS_FRECUENTES = listOf(
    "Matemática", "Comunicación", "Inglés", "Ciencia y tecnología",
    "Personal social", "Educación física", "Arte y cultura", "Tutoría",
    "Historia", "Geografía", "Economía", "Biología", "Química",
    "Física", "Filosofía",
)

/**
 * Only the two known level keys get their own label. Any other key, including the "otros" key used
 * below for blank levels, shows "Aulas".
 */
private fun nivelColegioLabel(nivel: String): String = when (nivel) {
    "primaria" -> "Primaria"
    "secundaria" -> "Secundaria"
    else -> "Aulas"
}

@Composable
fun CoursesBulkDialog(
    repository: AuthRepository,
    school: SchoolDto,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // This scope belongs to the dialog's composition, so a pending request is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Recomputed only when the school id or classroom list changes. Archived classrooms are left
    // out of both the grid and the default selection.
    val aulas = remember(school.id, school.classrooms) {
        school.classrooms.filter { it.status != "archived" }
    }
    // `nombre` and the selection string survive configuration changes. The selection's default is
    // built from `aulas` only on first composition, so a later change to the classrooms does not
    // reset it.
    var nombre by rememberSaveable { mutableStateOf("") }
    // Todas marcadas por defecto.
    var marcadas by rememberSaveable { mutableStateOf(aulas.joinToString(",") { it.id }) }
    // Plain `remember`, so the busy flag and the error are lost on a configuration change.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Parses the saved string into a set, dropping blanks and duplicates: "a, b,,a" gives {a, b}
    // and a count of 2, and "" gives an empty set.
    val setMarcadas = marcadas.split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
    val nombreLimpio = nombre.trim()
    val cuenta = setMarcadas.size
    // Confirmación en vivo de lo que se va a crear.
    val preview = when {
        // The name needs at least 3 characters after trimming: "  Ar " trims to "Ar", so the user
        // still sees this prompt.
        nombreLimpio.length < 3 -> "Escribe el nombre del curso"
        cuenta == 0 -> "Marca al menos un aula"
        cuenta == 1 -> "Se creará $nombreLimpio en 1 aula."
        else -> "Se creará $nombreLimpio en $cuenta aulas."
    }
    // Uses the same conditions and order as the preview, so the button label always matches the
    // preview sentence.
    val textoBoton = when {
        nombreLimpio.length < 3 -> "Escribe el nombre del curso"
        cuenta == 0 -> "Marca al menos un aula"
        cuenta == 1 -> "Crear $nombreLimpio en 1 aula"
        else -> "Crear $nombreLimpio en $cuenta aulas"
    }
    fun crear() {
        // Repeats the button's enabled rule apart from `busy`, so a direct call with invalid input
        // does nothing.
        if (nombreLimpio.length < 3 || cuenta == 0) return
        scope.launch {
            // Set inside the coroutine before the request, clearing any error from a previous
            // attempt.
            busy = true; error = null
            try {
                // Sends the trimmed name and the selected ids; only the sizes of the result's
                // created, skipped and failed lists are used below.
                val r = repository.schoolCoursesBulk(school.id, nombreLimpio, setMarcadas.toList())
                // Resumen: creadas, ya existentes (saltadas) y ajenas al
                // colegio.
                val extra = buildList {
                    if (r.skipped.isNotEmpty()) add("${r.skipped.size} ya lo tenían")
                    if (r.failed.isNotEmpty()) add("${r.failed.size} no son de este colegio")
                }
                // Example: 0 created and 3 skipped gives the "Esas 3 aulas…" message. 1 created
                // with no extras gives the singular text. 4 created, 1 skipped gives "X creado en
                // 4 aula(s) con su chat · 1 ya lo tenían.". If none are created or skipped, the
                // result falls to the general form with "0 aula(s)".
                onDone(
                    if (r.created.isEmpty() && r.skipped.isNotEmpty())
                        "Esas ${r.skipped.size} aulas ya tenían $nombreLimpio: no se creó nada."
                    else if (r.created.size == 1 && extra.isEmpty())
                        "$nombreLimpio creado en 1 aula con su chat."
                    else buildString {
                        append("$nombreLimpio creado en ${r.created.size} aula(s) con su chat")
                        if (extra.isNotEmpty()) append(" · " + extra.joinToString(" · "))
                        append(".")
                    },
                )
            } catch (e: Exception) {
                // The dialog stays open with this message so the user can retry; `onDone` is not
                // called.
                error = e.message ?: "No se pudo crear el curso en las aulas"
            } finally {
                // Runs after both success and failure, so the button is enabled again either way.
                busy = false
            }
        }
    }

    // `confirmButton` is empty because the submit button sits inside the scrolling content.
    // Clicking outside does not dismiss; other dismiss requests and the title's close action call
    // `onDismiss`.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { MakiDialogTitle("Curso en varias aulas", onDismiss) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Placed above the scrolling column so the error stays visible whatever the scroll
                // position.
                error?.let {
                    MakiNotice(it, tone = MakiNoticeTone.ERROR)
                    Spacer(Modifier.height(MakiSpacing.m))
                }
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    Text("Curso", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(MakiSpacing.s))
                    // Input is cut to 40 characters with `take(40)`.
                    OutlinedTextField(
                        value = nombre,
                        onValueChange = { nombre = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nombre del curso") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(MakiSpacing.s))
                    Text(
                        "Los que más se repiten:",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(MakiSpacing.s))
                    // Shows the 15 frequent names in rows of two, which makes 8 rows; the last row
                    // holds one chip.
                    CURSOS_FRECUENTES.chunked(2).forEachIndexed { i, par ->
                        if (i > 0) Spacer(Modifier.height(MakiSpacing.s))
                        Row(modifier = Modifier.fillMaxWidth()) {
                            par.forEachIndexed { j, fr ->
                                if (j > 0) Spacer(Modifier.width(MakiSpacing.s))
                                // A chip shows as selected when the trimmed name matches it
                                // ignoring case. Clicking replaces the whole name with the chip's
                                // text.
                                MakiPickChip(
                                    label = fr,
                                    selected = nombreLimpio.equals(fr, ignoreCase = true),
                                    onClick = { nombre = fr },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // Pads a lone chip so it keeps half the row width like the others.
                            if (par.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                    Spacer(Modifier.height(MakiSpacing.xl))
                    Text("Aulas", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(MakiSpacing.xs))
                    // This compares counts only. With no classrooms, 0 == 0 would be true, so
                    // `isNotEmpty` keeps "Todas" from lighting up.
                    val todasMarcadas = cuenta == aulas.size && aulas.isNotEmpty()
                    Text(
                        if (todasMarcadas)
                            "Todas marcadas: desmarca las aulas que no llevan el curso."
                        else "$cuenta de ${aulas.size} aulas marcadas.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(MakiSpacing.s))
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // Rebuilds the selection from every non-archived classroom id.
                        MakiPickChip(
                            label = "Todas",
                            selected = todasMarcadas,
                            onClick = { marcadas = aulas.joinToString(",") { it.id } },
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(MakiSpacing.s))
                        // Clears the selection, which disables the button and switches the preview
                        // to its prompt.
                        MakiPickChip(
                            label = "Ninguna",
                            selected = cuenta == 0,
                            onClick = { marcadas = "" },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(Modifier.height(MakiSpacing.m))
                    // With no classrooms the count stays 0, so the button can never be enabled.
                    if (aulas.isEmpty()) {
                        Text(
                            "Este colegio todavía no tiene aulas: créalas primero.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Agrupadas por nivel, primaria primero.
                    aulas.groupBy { it.level.ifBlank { "otros" } }.entries
                        .sortedBy { if (it.key == "primaria") 0 else 1 }
                        .forEachIndexed { i, (lvl, grupo) ->
                            if (i > 0) Spacer(Modifier.height(MakiSpacing.m))
                            // Classrooms are grouped by level, with blank levels under "otros".
                            // The stable `sortedBy` puts "primaria" first and keeps the other
                            // groups in order of first appearance.
                            MakiTileGrid(
                                tiles = grupo.map { c ->
                                    MakiTile(
                                        label = c.name,
                                        onClick = {
                                            val nuevo = setMarcadas.toMutableSet().also {
                                                // Toggles membership: `add` returns false when the
                                                // id is already present, so it is removed instead.
                                                // For {a, b}, tapping b gives {a} and tapping c
                                                // gives {a, b, c}.
                                                if (!it.add(c.id)) it.remove(c.id)
                                            }
                                            marcadas = nuevo.joinToString(",")
                                        },
                                        active = setMarcadas.contains(c.id),
                                    )
                                },
                                sectionTitle = nivelColegioLabel(lvl),
                            )
                        }
                    Spacer(Modifier.height(MakiSpacing.xl))
                    Text(
                        text = preview,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(MakiSpacing.s))
                    // `!busy` in the enabled rule blocks a second submission while a request is
                    // running.
                    MakiPrimaryButton(
                        text = textoBoton,
                        onClick = ::crear,
                        enabled = nombreLimpio.length >= 3 && cuenta > 0 && !busy,
                        loading = busy,
                    )
                    // A separate spinner is drawn under the button while busy, alongside the
                    // button's own loading state.
                    if (busy) {
                        Spacer(Modifier.height(MakiSpacing.m))
                        CircularProgressIndicator()
                    }
                }
            }
        },
        properties = DialogProperties(dismissOnClickOutside = false),
    )
}
