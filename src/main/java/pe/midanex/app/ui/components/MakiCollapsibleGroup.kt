/*
 * Draws a clickable header with a title, a muted summary and an arrow, and below it the caller's
 * content only while open is true. It keeps no state of its own: the caller holds open and flips
 * it in onToggle, so a click that the caller ignores changes nothing. The arrow points up when
 * open and down when closed.
 */
package pe.midanex.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Grupo plegable: la cabecera (título y resumen) llama a [onToggle]; [content] se muestra solo
 * cuando [open].
 */
@Composable
fun MakiCollapsibleGroup(
    headline: String,
    supportText: String,
    open: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(vertical = MakiSpacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted text column takes the remaining width, which keeps the arrow at the
            // right edge however long the texts are.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = headline, style = MaterialTheme.typography.titleSmall)
                Text(
                    text = supportText,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(
                imageVector = if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
            )
        }
        // While closed the content is not composed at all, so any state it remembers is dropped
        // and starts over when the group is reopened.
        if (open) content()
    }
}
