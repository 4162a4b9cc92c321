/*
 * Removes the avatar with the busy flag raised, clearing the URL on success, or showing the
 * exception message (falling back to photoError) on failure.
 */
package pe.midanex.app.ui.shell

private suspend fun removeAvatar(
    photoError: String,
    setAvatarBusy: (Boolean) -> Unit,
    setAvatarError: (String?) -> Unit,
    onRemoveAvatar: suspend () -> Unit,
    setAvatarUrl: (String?) -> Unit,
) {
    setAvatarBusy(true)
    setAvatarError(null)
    try {
        onRemoveAvatar()
        setAvatarUrl(null)
    } catch (e: Exception) {
        setAvatarError(e.message ?: photoError)
    } finally {
        setAvatarBusy(false)
    }
}
