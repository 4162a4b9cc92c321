package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolDto

private fun submitSchool(
    scope: CoroutineScope,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    schools: MutableState<List<SchoolDto>>,
    school: SchoolDto,
) {
    scope.launch {
        // Clears the previous messages so an old error or notice never shows beside the new
        // result.
        busy.value = true; error.value = null; notice.value = null
        try {
            val updated = repository.schoolSubmit(school.id)
            replace(schools, updated)
            notice.value = "Enviado a revisión. Te avisamos cuando el colegio quede activo."
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo enviar a revisión"
        } finally { busy.value = false }
    }
}

// "1,2,5" → conjunto de valores. Tolera espacios sueltos y comas de más.
private fun pickedSet(s: String): Set<String> =
    s.split(',').map { it.trim() }.filter { it.isNotBlank() }.toSet()

// Activa/desactiva un valor en la lista separada por comas.
private fun togglePick(current: String, value: String): String {
    val set = pickedSet(current).toMutableSet()
    // add returns false when the value is already present, so a second pick removes it and the
    // list works as a toggle.
    if (!set.add(value)) set.remove(value)
    return set.joinToString(",")
}

private fun createClassrooms(
    scope: CoroutineScope,
    level: MutableState<String>,
    error: MutableState<String?>,
    gradePicks: MutableState<String>,
    sectionPicks: MutableState<String>,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    schools: MutableState<List<SchoolDto>>,
    showAddClassroom: MutableState<Boolean>,
    school: SchoolDto,
) {
    val levelCode = when (level.value) {
        "Secundaria" -> "secundaria"
        "Primaria" -> "primaria"
        else -> null
    }
    // Validation runs before launching, so these errors appear without touching busy.
    if (levelCode == null) { error.value = "Elige el nivel: primaria o secundaria"; return }
    // Only the part before the first '.' must be an integer; entries that don't parse are dropped
    // silently, so "1, 3.2,x" gives [1, 3].
    val grades = pickedSet(gradePicks.value)
        .mapNotNull { it.substringBefore('.').trim().toIntOrNull() }
        .sorted()
    if (grades.isEmpty()) { error.value = "Marca al menos un grado"; return }
    val sections = pickedSet(sectionPicks.value)
        .map { it.uppercase() }
        .sorted()
    if (sections.isEmpty()) { error.value = "Marca al menos una sección"; return }
    scope.launch {
        busy.value = true; error.value = null; notice.value = null
        try {
            val result = repository.schoolAddClassrooms(school.id, levelCode, grades, sections)
            // Refresca el colegio desde el backend para incluir las aulas nuevas.
            val fresh = repository.schoolGet(school.id)
            replace(schools, fresh)
            // The form closes and the picks clear only on success; after a failure the user keeps
            // their selection.
            showAddClassroom.value = false
            gradePicks.value = ""; sectionPicks.value = ""
            notice.value = when {
                result.created.isEmpty() && result.skipped.isNotEmpty() ->
                    "Esas ${result.skipped.size} aulas ya existían: no se creó ninguna."
                result.skipped.isEmpty() && result.created.size == 1 ->
                    "Aula ${result.created.first().name} creada."
                result.skipped.isEmpty() -> "${result.created.size} aulas creadas."
                else -> "${result.created.size} aulas creadas · " +
                    "${result.skipped.size} ya existían (${result.skipped.take(4).joinToString(", ")})."
            }
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudieron crear las aulas"
        } finally { busy.value = false }
    }
}
