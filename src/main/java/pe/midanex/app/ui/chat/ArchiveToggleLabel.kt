/*
 * Supplies the text for a row item that switches between archived and active chats, chosen from a
 * shared flag.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ArchiveToggleLabel internal constructor(
    private val archivedMode: MutableState<Boolean>,
) {
    @Composable
    internal fun RowScope.Label() {
        // The label names the list the user would switch to.
        Text(if (archivedMode.value) "Volver a activos" else "Archivados")
    }
}
