/*
 * Shows the waiting-room label, adding the count in green only when waitingCount is positive; zero
 * or negative shows plain white text.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.WaitingRoomLabel(waitingCount: Int) {
    Text(
        text = if (waitingCount > 0) "Sala de espera ($waitingCount)" else "Sala de espera",
        color = if (waitingCount > 0) Color(0xFF69F0AE) else Color.White,
    )
}
