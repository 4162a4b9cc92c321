/*
 * Content-type function that maps every item to null.
 */
package pe.midanex.app.ui.chat

internal object NullLazyContentType : Function1<Any?, Any?> {
  override fun invoke(it: Any?): Any? = null
}
