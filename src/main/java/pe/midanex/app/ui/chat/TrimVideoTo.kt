/*
 * Runs trimVideo on the IO dispatcher, cutting source between startMs and endMs into target.
 */
package pe.midanex.app.ui.chat

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun trimVideoTo(source: File, target: File, startMs: Long, endMs: Long) {
    withContext(Dispatchers.IO) {
        trimVideo(source, target, startMs, endMs)
    }
}
