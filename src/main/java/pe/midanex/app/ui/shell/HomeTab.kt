/*
 * Defines the three home tabs, each carrying the string resource for its label.
 */
package pe.midanex.app.ui.shell

import androidx.annotation.StringRes
import pe.midanex.app.R

enum class HomeTab(
    @StringRes val labelRes: Int
) {
    PRINCIPAL(R.string.tab_principal),
    CHATS(R.string.tab_chats),
    ENTRETENIMIENTO(R.string.tab_entretenimiento)
}
