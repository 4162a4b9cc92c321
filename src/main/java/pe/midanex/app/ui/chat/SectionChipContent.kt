/*
 * Draws a chip label in the theme's large label style with 14dp horizontal and 8dp vertical
 * padding, colored onPrimary when selected and onSurfaceVariant otherwise.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SectionChipContent(private val selected: Boolean, private val label: String) : @Composable() () -> Unit {

	@Composable
	override fun invoke() {
		val labelLarge = MaterialTheme.typography.labelLarge
		Text(
			text = label, modifier = Modifier.padding(14.dp, 8.dp), color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant, style = labelLarge
		)
	}
}
