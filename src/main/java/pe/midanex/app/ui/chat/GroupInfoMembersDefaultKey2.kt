package pe.midanex.app.ui.chat

// Gives every item no content type.
private object GroupInfoMembersDefaultKey2 : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null value.
     */
    override fun invoke(p1: Any?): Any? = null
}
