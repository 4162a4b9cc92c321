/*
 * Renders a full-width button as a lazy list item that asks for older chat messages. Both its
 * enabled state and its label come from the shared loadingOlder flag.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import pe.midanex.app.R

/**
 * Botón “cargar mensajes anteriores”: el título cambia mientras está
 * cargando y se deshabilita durante la petición.
 */
@Composable
internal fun LazyItemScope.LoadOlderItem(
    loadingOlder: MutableState<Boolean>,
    loadOlder: () -> Unit,
) {
    // The button is disabled while loadingOlder is true, so repeated taps cannot call loadOlder
    // again until the flag is cleared.
    TextButton(
        onClick = { loadOlder() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loadingOlder.value,
    ) {
        // The label switches between two string resources based on the same loadingOlder flag.
        Text(
            stringResource(
                if (loadingOlder.value) R.string.chat_loading_older else R.string.chat_load_older
            )
        )
    }
}
