package pe.midanex.app.ui.school

/**
 * One row of the scanner session list; pending is false unless it is set explicitly.
 */
internal data class ScanRow(
    val key: String,
    val title: String,
    val detail: String,
    val pending: Boolean = false,
)
