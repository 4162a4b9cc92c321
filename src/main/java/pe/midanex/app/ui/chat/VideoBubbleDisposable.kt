/*
 * When the effect is disposed, stops playback of whatever VideoView the state holds; if it is
 * still null, nothing happens.
 */
package pe.midanex.app.ui.chat

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

public class VideoBubbleDisposable(private val viewRef: MutableState<VideoView?>) : DisposableEffectResult {

	override fun dispose() {
		val view = viewRef.value
		if (view != null) {
			view.stopPlayback()
		}
	}
}
