/*
 * Disconnects the room when the owning DisposableEffect is disposed.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import io.livekit.android.room.Room

internal class RoomDisconnectResult(
    private val scope: DisposableEffectScope,
    private val room: Room,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any failure from disconnect so disposal itself doesn't throw.
        runCatching { room.disconnect() }
    }
}
