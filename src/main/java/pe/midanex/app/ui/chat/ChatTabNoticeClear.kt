/*
 * Clears a non-null notice after eight seconds, and returns at once when the notice is null.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun chatTabNoticeClear(notice: MutableState<String?>) {
    if (notice.value != null) {
        delay(8_000)
        notice.value = null
    }
}
