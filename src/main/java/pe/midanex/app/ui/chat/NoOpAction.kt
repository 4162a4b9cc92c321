/*
 * A reusable zero-argument callback whose invoke does nothing at all.
 */
package pe.midanex.app.ui.chat

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
