package pe.midanex.app.ui.chat

import kotlin.jvm.internal.Lambda

// Default item key for the lazy list: no key.
object ChatTabItemsDefaultKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * Returning null leaves the lazy list to key each item by its position.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
