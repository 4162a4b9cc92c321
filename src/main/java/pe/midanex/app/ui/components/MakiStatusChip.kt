/*
 * Maps each chip tone to a theme pair of container and content colours and draws the text in a
 * pill-shaped surface. The when over MakiChipTone is used as an expression, so every tone must
 * have a branch here.
 */
package pe.midanex.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Chip de estado, coloreado según [tone].
 */
@Composable
fun MakiStatusChip(
    text: String,
    tone: MakiChipTone,
) {
    val colors = MaterialTheme.colorScheme
    val (container, content) = when (tone) {
        MakiChipTone.NEUTRAL -> colors.surfaceVariant to colors.onSurfaceVariant
        MakiChipTone.OK -> colors.primaryContainer to colors.onPrimaryContainer
        MakiChipTone.WARN -> colors.tertiaryContainer to colors.onTertiaryContainer
        MakiChipTone.DANGER -> colors.errorContainer to colors.onErrorContainer
    }
    // RoundedCornerShape(50) is a 50 percent corner radius, so the ends stay fully round whatever
    // the text width.
    Surface(shape = RoundedCornerShape(50), color = container, contentColor = content) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = MakiSpacing.s, vertical = 2.dp),
        )
    }
}
