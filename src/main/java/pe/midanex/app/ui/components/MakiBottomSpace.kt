package pe.midanex.app.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Espacio al final de una lista desplazable, por encima de la barra de navegación.
 */
@Composable
fun MakiBottomSpace() {
    Spacer(Modifier.navigationBarsPadding().height(MakiSpacing.xl))
}
