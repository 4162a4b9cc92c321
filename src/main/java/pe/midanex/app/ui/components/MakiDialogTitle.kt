/*
 * Lays out a dialog header row: a weighted column with the title and, when one is given, a muted
 * subtitle, followed by the caller's actions and a close button at the right.
 */
package pe.midanex.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Cabecera de diálogo: título, subtítulo opcional, acciones opcionales y el botón de cerrar, que
 * llama a [onDismiss].
 */
@Composable
fun MakiDialogTitle(
    title: String,
    onDismiss: () -> Unit,
    subtitle: String? = null,
    actions: (@Composable () -> Unit)? = null,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the texts take the width left after the actions and the close button,
        // which keep their natural size.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.titleLarge)
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Null actions add nothing, leaving the close button alone at the end of the row.
        actions?.invoke()
        // The close icon is the singleton in MakiDialogTitleCloseIcon.kt.
        IconButton(onClick = onDismiss, content = MakiDialogTitleCloseIcon.content)
    }
}
