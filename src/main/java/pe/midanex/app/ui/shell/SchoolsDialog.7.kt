package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pe.midanex.app.data.SchoolGroupDto
import pe.midanex.app.ui.components.MakiListRow
import pe.midanex.app.ui.theme.MakiSpacing

@Composable
private fun GroupCards(groups: List<SchoolGroupDto>, onOpenGroup: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // Spacing goes only between rows, so n groups get n-1 gaps, and an empty list leaves an
        // empty column.
        groups.forEachIndexed { index, group ->
            if (index > 0) Spacer(Modifier.height(MakiSpacing.m))
            // Only exactly one member takes the singular label, so zero reads plural. A click
            // passes the group's conversationId.
            MakiListRow(
                title = group.title,
                subtitle = if (group.members == 1) "1 integrante" else "${group.members} integrantes",
                trailing = {
                    Text("Abrir")
                },
                onClick = { onOpenGroup(group.conversationId) },
            )
        }
    }
}
