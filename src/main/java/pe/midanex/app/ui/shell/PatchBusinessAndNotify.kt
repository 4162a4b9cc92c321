package pe.midanex.app.ui.shell

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizPatchBody

private suspend fun patchBusinessAndNotify(
    repository: AuthRepository,
    id: String,
    isOpen: Boolean,
    onChanged: () -> Unit,
) {
    runCatching {
        repository.bizPatch(
            id,
            BizPatchBody(
                isOpen = isOpen,
            ),
        )
    }.onSuccess {
        // Runs only when the patch succeeds; runCatching swallows the failure.
        onChanged()
    }
}
