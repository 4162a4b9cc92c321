/*
 * Shows the status's view count as white "Visto por N" text; as a RowScope extension it can only
 * be called inside a Row.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import pe.midanex.app.data.StatusDto

@Composable
internal fun RowScope.StatusViewsText(current: StatusDto) {
    Text(
        text = "Visto por ${current.viewCount}",
        color = Color.White
    )
}
