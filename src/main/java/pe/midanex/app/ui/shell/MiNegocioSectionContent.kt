/*
 * Renders three full-width, single-line text fields for an account number, a CCI and a Yape
 * number, each bound to a MutableState owned by the caller. Every keystroke is written straight
 * back into that state, so the caller reads the current values from its own holders.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import pe.midanex.app.ui.theme.MakiSpacing

@Composable
internal fun MiNegocioSectionContent(
    account: MutableState<String>,
    cci: MutableState<String>,
    yape: MutableState<String>,
) {
    // The fields stack from top to bottom with MakiSpacing.s between them and line up on the start
    // edge.
    Column(
        verticalArrangement = Arrangement.spacedBy(MakiSpacing.s),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = account.value,
            onValueChange = { account.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("N° cuenta") },
            singleLine = true,
        )
        OutlinedTextField(
            value = cci.value,
            onValueChange = { cci.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("CCI") },
            singleLine = true,
        )
        // No formatting or validation is applied, so any typed text, including an empty string, is
        // stored as entered.
        OutlinedTextField(
            value = yape.value,
            onValueChange = { yape.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("N° Yape ademas") },
            singleLine = true,
        )
    }
}
