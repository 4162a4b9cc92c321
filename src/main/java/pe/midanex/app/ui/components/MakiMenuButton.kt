package pe.midanex.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Menú contextual de overflow (3 puntos verticales) con ítems tipados.
 *
 * Color de error para `danger = true`, tipografía `bodyLarge` para las
 * labels.
 *
 * Reglas:
 *
 *  - Si [items] está vacío, **no pinta nada**.
 *  - Cada ítem [danger] se pinta en rojo (error) y, si tiene icono, el
 *    icono también va del color de error.
 *  - Antes de cada ítem [danger] que no sea el primero se añade un divisor
 *    para delimitarlo visualmente del resto.
 *  - El `contentDescription` del botón se toma del parámetro obligatorio
 *    y se aplica vía `semantics`.
 */
@Composable
fun MakiMenuButton(
    items: List<MakiMenuItem>,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // Returning before rememberSaveable means an empty list stores no menu state, so when items
    // reappear the menu starts closed.
    if (items.isEmpty()) return
    // Saved state keeps the menu open or closed across configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }

    Box(modifier = modifier) {
        // The description is set on the button itself and the icon's is null, so screen readers
        // announce it only once.
        IconButton(
            onClick = { expanded = true },
            modifier = Modifier
                .size(MakiSpacing.touch)
                .semantics { this.contentDescription = contentDescription },
            // The icon is the singleton in MakiMenuButtonOverflowIcon.kt.
            content = MakiMenuButtonOverflowIcon.content,
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Every danger item after the first position gets its own divider, so for [edit,
            // delete, report] with the last two danger, dividers go before delete and before
            // report.
            items.forEachIndexed { index, item ->
                // Divisor antes de cada ítem destructivo que no sea el primero.
                if (item.danger && index > 0) HorizontalDivider()
                // The click closes the menu before running the item's action.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = item.label,
                            color = if (item.danger) MaterialTheme.colorScheme.error
                            else LocalContentColor.current,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    },
                    onClick = {
                        expanded = false
                        item.onClick()
                    },
                    leadingIcon = item.icon?.let { icon ->
                        {
                            // The icon has no description because the label text already names the
                            // action.
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                tint = if (item.danger) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    },
                )
            }
        }
    }
}
