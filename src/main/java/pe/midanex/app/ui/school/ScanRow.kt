package pe.midanex.app.ui.school

/**
 * Visible only in this file; pending is false unless it is set explicitly.
 */
private data class ScanRow(
    val key: String,
    val title: String,
    val detail: String,
    val pending: Boolean = false,
)
