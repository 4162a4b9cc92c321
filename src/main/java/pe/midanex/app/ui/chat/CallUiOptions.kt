/*
 * Carries call-button state plus start, group-start and history callbacks for chat screens.
 */
package pe.midanex.app.ui.chat

internal data class CallUiOptions(
    val enabled: Boolean,
    val busy: Boolean,
    val onStart: (String) -> Unit,
    val onGroupStart: (String) -> Unit,
    val onHistory: () -> Unit
)
