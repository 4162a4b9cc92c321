/*
 * Renders the name and description inputs of a group info dialog, writing straight into state
 * objects owned by the caller, who reads the edited values from them.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun GroupInfoDialogFields(
    editTitle: MutableState<String>,
    editDescription: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    Column {
        OutlinedTextField(
            value = editTitle.value,
            onValueChange = { if (it.length <= 80) editTitle.value = it },
            label = { Text("Nombre") },
            enabled = !busy.value,
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = editDescription.value,
            onValueChange = { if (it.length <= 500) editDescription.value = it },
            label = { Text("Descripción opcional") },
            enabled = !busy.value,
            maxLines = 3,
        )
    }
}
