/*
 * Edits shared start and end states, in seconds, with two sliders spanning 0 to the duration; each
 * caption converts its value to milliseconds for formatAudioDuration.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import pe.midanex.app.R

internal class VideoTrimSliders(private val durationSec: Float, private val start: MutableFloatState, private val end: MutableFloatState) : @Composable() () -> Unit {

	@Composable
	override fun invoke() {
		Column {
			Text(text = stringResource(R.string.chat_video_trim_start, formatAudioDuration((start.floatValue * 1000f).toInt())))
			// Start and end are kept at least half a second apart
			val onStartChange = remember {
				{ value: Float ->
					start.floatValue = value.coerceIn(0f, (end.floatValue - 0.5f).coerceAtLeast(0f))
				}
			}
			// Start stays between 0 and end minus 0.5, with that upper bound floored at 0: with
			// end at 0.3, start is pinned to 0.
			Slider(
				value = start.floatValue, 
				onValueChange = onStartChange, 
				valueRange = 0f..durationSec
			)
			Text(text = stringResource(R.string.chat_video_trim_end, formatAudioDuration((end.floatValue * 1000f).toInt())))
			// Keyed on the duration, which the clamp captures. For example, start 9.8 on a 10 s
			// clip raises the floor to 10.3, which is capped at 10, so end becomes 10.
			val onEndChange = remember(durationSec) {
				{ value: Float ->
					end.floatValue = value.coerceIn((start.floatValue + 0.5f).coerceAtMost(durationSec), durationSec)
				}
			}
			Slider(
				value = end.floatValue, 
				onValueChange = onEndChange, 
				valueRange = 0f..durationSec
			)
		}
	}
}
