package pe.midanex.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Ítem de [MakiMenuButton]; [danger] lo pinta en el color de error.
 */
data class MakiMenuItem(
    val label: String,
    val onClick: () -> Unit,
    val icon: ImageVector? = null,
    val danger: Boolean = false,
)
