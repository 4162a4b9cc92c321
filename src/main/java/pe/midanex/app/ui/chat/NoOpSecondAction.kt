/*
 * A second zero-argument callback object that also does nothing when invoked.
 */
package pe.midanex.app.ui.chat

internal object NoOpSecondAction : () -> Unit {
    override fun invoke() {
    }

}
