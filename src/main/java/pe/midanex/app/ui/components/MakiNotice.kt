/*
 * Maps each tone to a pair of theme colours, one for the container and one for the content, and
 * paints a full-width rounded surface with the message and an optional text button. Surface sets
 * contentColor, so the message text takes the tone's on-colour.
 */
package pe.midanex.app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Tonos de aviso.
 */
enum class MakiNoticeTone { INFO, OK, ERROR }

/**
 * Aviso en una caja coloreada según [tone], con una acción opcional a la derecha.
 */
@Composable
fun MakiNotice(
    message: String,
    tone: MakiNoticeTone,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    // Destructured pair with the container colour first and the content colour second; the when is
    // exhaustive over the three tones, so adding a tone requires a branch here.
    val (container, content) = when (tone) {
        MakiNoticeTone.INFO -> colors.surfaceVariant to colors.onSurfaceVariant
        MakiNoticeTone.OK -> colors.primaryContainer to colors.onPrimaryContainer
        MakiNoticeTone.ERROR -> colors.errorContainer to colors.onErrorContainer
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(MakiSpacing.m),
        color = container,
        contentColor = content,
    ) {
        Row(modifier = Modifier.padding(MakiSpacing.m), verticalAlignment = Alignment.CenterVertically) {
            Text(text = message, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // Both the label and the callback are needed; either one alone shows no button.
            if (actionLabel != null && onAction != null) {
                TextButton(onClick = onAction) { Text(actionLabel) }
            }
        }
    }
}
