/*
 * Holds one home entry's id and label resource; disabled by default.
 */
package pe.midanex.app.ui.shell

data class HomeAccess(
    val id: String,
    val labelRes: Int,
    val enabled: Boolean = false
)
