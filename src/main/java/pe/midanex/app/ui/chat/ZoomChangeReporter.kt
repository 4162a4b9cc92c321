/*
 * Reports zoomed only when the scale exceeds 1.01, so scales up to 1.01 count as unzoomed; the
 * scale is read once per invocation.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

internal class ZoomChangeReporter(private val onZoomChanged: (Boolean) -> Unit, private val scale: MutableFloatState) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		onZoomChanged(scale.floatValue > 1.01f)
	}
}
