/*
 * Turns a picked logo Uri into bytes by delegating to ImagePrep.prepareAvatar.
 */
package pe.midanex.app.ui.shell

import android.content.Context
import android.net.Uri

import pe.midanex.app.util.ImagePrep

internal suspend fun prepareLogoBytes(
    context: Context,
    uri: Uri,
): ByteArray = ImagePrep.prepareAvatar(context, uri)
