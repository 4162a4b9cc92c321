/*
 * Binds a kick callback to one remote participant, so a tile can call it with no arguments.
 */
package pe.midanex.app.ui.chat

import io.livekit.android.room.participant.RemoteParticipant

internal class KickParticipantAction(
    private val onKick: (RemoteParticipant) -> Unit,
    private val participant: RemoteParticipant,
) : () -> Unit {
    override fun invoke() {
        onKick(participant)
    }
}
