/*
 * Wraps a menu button for a classroom's actions as a value usable wherever a composable
 * no-argument function is expected.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.Composable
import pe.midanex.app.ui.components.MakiMenuButton
import pe.midanex.app.ui.components.MakiMenuItem

internal class AulaActionsMenu(
    private val aulaActions: List<MakiMenuItem>,
    private val classroomName: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The second argument is built from the classroom name, e.g. "Acciones de 3B".
        MakiMenuButton(aulaActions, "Acciones de $classroomName")
    }
}
