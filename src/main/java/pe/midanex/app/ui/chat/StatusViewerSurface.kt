/*
 * Wraps the status viewer in a full-screen surface with a fixed near-black background and forwards
 * all eleven arguments unchanged to StatusViewerDialogContent, so the surface adds nothing but
 * that backdrop and size.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import pe.midanex.app.data.StatusDto

@Composable
internal fun StatusViewerSurface(
    current: StatusDto,
    onReport: (StatusDto) -> Unit,
    statuses: List<StatusDto>,
    onClose: () -> Unit,
    index: MutableIntState,
    onViews: (StatusDto) -> Unit,
    onComments: (StatusDto) -> Unit,
    onDelete: (StatusDto) -> Unit,
    onComment: (StatusDto, String) -> Unit,
    comment: MutableState<String>,
    onReact: (StatusDto) -> Unit,
) {
    // The background is a literal color rather than a theme color, so it stays dark whatever theme
    // is active.
    Surface(
        modifier = Modifier
            .fillMaxSize(),
        color = Color(0xFF101214)
    ) {
        // Arguments are passed by position, so their order must match StatusViewerDialogContent's
        // parameter list.
        StatusViewerDialogContent(
            current,
            onReport,
            statuses,
            onClose,
            index,
            onViews,
            onComments,
            onDelete,
            onComment,
            comment,
            onReact,
        )
    }
}
