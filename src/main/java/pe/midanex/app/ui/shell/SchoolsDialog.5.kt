package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import pe.midanex.app.ui.components.MakiPickChip
import pe.midanex.app.ui.components.MakiPickChipRow
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.MakiSecondaryButton
import pe.midanex.app.ui.components.MakiSectionHeader
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Crea clases de una sola vez: se marcan las combinaciones (grados × secciones)
 * en un solo paso y la app crea una clase por cada combinación.
 */
@Composable
private fun AddClassroomsForm(
    level: String, onLevelChange: (String) -> Unit,
    grades: Set<String>, onToggleGrade: (String) -> Unit,
    sections: Set<String>, onToggleSection: (String) -> Unit,
    busy: Boolean, onCreate: () -> Unit, onCancel: () -> Unit
) {
    // Grados por nivel: Secundaria tiene cinco, el resto seis.
    val grados = if (level == "Secundaria") {
        listOf("1.º", "2.º", "3.º", "4.º", "5.º")
    } else {
        listOf("1.º", "2.º", "3.º", "4.º", "5.º", "6.º")
    }
    val secciones = listOf("A", "B", "C", "D", "E", "F")
    // One class per grade–section pair, so the count is the product: 2 grades × 3 sections gives
    // 6, and it is 0 whenever either set is empty.
    val total = grades.size * sections.size
    // The order of these checks matters: a missing level is reported first, and the both-empty
    // case must come before the single-empty ones or it would never be reached.
    val preview = when {
        level.isBlank() -> "Elige el nivel para ver sus grados."
        grades.isEmpty() && sections.isEmpty() -> "Marca los grados y las secciones: se crean todas de una vez."
        grades.isEmpty() -> "Marca al menos un grado."
        sections.isEmpty() -> "Marca al menos una sección."
        // A total of 1 means each set holds exactly one item, so first() names the only pair.
        total == 1 -> "Se creará 1 aula: ${grades.first()} ${sections.first()}."
        else -> "Se crearán $total aulas: " +
            "${grades.sorted().joinToString(", ")} × ${sections.sorted().joinToString(", ")}."
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(MakiSpacing.m),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
    ) {
        Column(modifier = Modifier.padding(MakiSpacing.m)) {
            MakiSectionHeader("Aulas nuevas")
            Spacer(Modifier.height(MakiSpacing.s))
            // Un solo nivel por vez: todo lo que se marca a continuación
            // pertenece a ese nivel.
            MakiPickChipRow(
                options = listOf("Primaria" to "Primaria", "Secundaria" to "Secundaria"),
                selected = level.ifBlank { null },
                onSelect = onLevelChange,
            )

            Spacer(Modifier.height(MakiSpacing.m))
            Text(
                text = "Grado",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(MakiSpacing.xs))
            // Three chips per row: six grades make two full rows, while five make a row of three
            // and a row of two.
            grados.chunked(3).forEachIndexed { i, fila ->
                if (i > 0) Spacer(Modifier.height(MakiSpacing.s))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    fila.forEachIndexed { j, g ->
                        if (j > 0) Spacer(Modifier.width(MakiSpacing.s))
                        // Equal weights keep every chip the same width as the trailing spacers.
                        MakiPickChip(g, g in grades, { onToggleGrade(g) }, Modifier.weight(1f))
                    }
                    // Rellena las columnas vacías para que la última fila no se estire.
                    repeat(3 - fila.size) { Spacer(Modifier.weight(1f)) }
                }
            }

            Spacer(Modifier.height(MakiSpacing.m))
            Text(
                text = "Sección",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(MakiSpacing.xs))
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                secciones.forEachIndexed { i, s ->
                    if (i > 0) Spacer(Modifier.width(MakiSpacing.xs))
                    // All six sections share a single row with equal weights.
                    MakiPickChip(s, s in sections, { onToggleSection(s) }, Modifier.weight(1f))
                }
            }

            Spacer(Modifier.height(MakiSpacing.m))
            Text(
                text = preview,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(MakiSpacing.m))
            // Creating needs a level and at least one pair, and stays disabled while busy so a
            // second tap cannot start another creation during loading.
            val canCreate = level.isNotBlank() && total > 0 && !busy
            MakiPrimaryButton(
                text = when {
                    // These checks follow the same order as the preview text, so the button and
                    // the message agree.
                    level.isBlank() -> "Elige el nivel"
                    grades.isEmpty() -> "Marca al menos un grado"
                    sections.isEmpty() -> "Marca al menos una sección"
                    total == 1 -> "Agregar 1 aula"
                    else -> "Agregar $total aulas"
                },
                onClick = onCreate,
                enabled = canCreate,
                loading = busy,
            )
            Spacer(Modifier.height(MakiSpacing.s))
            MakiSecondaryButton(text = "Cancelar", onClick = onCancel)
        }
    }
}
