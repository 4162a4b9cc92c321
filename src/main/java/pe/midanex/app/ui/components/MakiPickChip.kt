/*
 * Wraps FilterChip and builds single-choice rows from pairs of key and label, marking as selected
 * the chip whose key equals selected. Selection state belongs to the caller: onSelect only reports
 * a key, and a null or unknown selected leaves every chip unselected.
 */
package pe.midanex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Chip seleccionable.
 */
@Composable
fun MakiPickChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) }, modifier = modifier)
}

/**
 * Una fila de chips de opción única. [options] son pares (clave, texto); [onSelect] recibe la
 * clave.
 */
@Composable
fun MakiPickChipRow(
    options: List<Pair<String, String>>,
    selected: String?,
    onSelect: (String) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(MakiSpacing.s)) {
        // Each chip gets equal weight, so the row width is split evenly whatever the label
        // lengths; duplicate keys would all show as selected together.
        options.forEach { (key, text) ->
            MakiPickChip(text, key == selected, { onSelect(key) }, Modifier.weight(1f))
        }
    }
}
