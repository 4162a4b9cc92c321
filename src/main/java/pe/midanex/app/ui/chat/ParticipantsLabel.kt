/*
 * Renders a white label counting only participants whose state is exactly "admitted"; other states
 * are ignored and an empty list shows zero.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import pe.midanex.app.data.GroupCallParticipantDto

@Composable
internal fun RowScope.ParticipantsLabel(participants: List<GroupCallParticipantDto>) {
    val admittedCount = participants.count { it.state == "admitted" }
    Text(text = "Participantes ($admittedCount)", color = Color.White)
}
