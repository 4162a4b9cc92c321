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
    }

    // Runs even when the patch throws, because runCatching swallows the failure.
    onChanged()
}
