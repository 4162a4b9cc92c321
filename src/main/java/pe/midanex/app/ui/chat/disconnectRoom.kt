/*
 * Disconnects the room, ignoring anything disconnect throws, then calls onClosed.
 */
package pe.midanex.app.ui.chat

import io.livekit.android.room.Room

fun disconnectRoom(
    room: Room,
    onClosed: () -> Unit,
) {
    runCatching { room.disconnect() }
    onClosed()
}
