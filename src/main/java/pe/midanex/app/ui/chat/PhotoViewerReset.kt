package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Sets the shared photo zoom flag to false each time this suspend function object is invoked.
 */
internal class PhotoViewerReset(private val zoomedState: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        zoomedState.value = false
    }
}
