/*
 * Confirms a trim by passing start and end in milliseconds (seconds times 1000, truncated), so 2.5
 * s gives 2500; the button is enabled only when the range spans at least 0.5 s.
 */
package pe.midanex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class VideoTrimConfirmButton(private val onApply: (Long, Long) -> Unit, private val start: MutableFloatState, private val end: MutableFloatState) : @Composable() () -> Unit {

	@Composable
	override fun invoke() {
		// The states are read at click time, so keying on onApply alone still applies the current
		// slider values.
		val onClick = remember(onApply) {
			{
				onApply((start.floatValue * 1000f).toLong(), (end.floatValue * 1000f).toLong())
			}
		}
		TextButton(
			onClick = onClick, 
			enabled = end.floatValue - start.floatValue >= 0.5f, 
			content = { Text(stringResource(android.R.string.ok)) }
		)
	}
}
