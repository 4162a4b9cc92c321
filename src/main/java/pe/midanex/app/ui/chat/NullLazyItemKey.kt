/*
 * Key function returning null for every item, whatever its value.
 */
package pe.midanex.app.ui.chat

internal object NullLazyItemKey : Function1<Any?, Any?> {
  override fun invoke(it: Any?): Any? = null
}
