/*
 * Prepares product image bytes from a Uri, using the same ImagePrep.prepareAvatar step as logos.
 */
package pe.midanex.app.ui.shell

import android.content.Context
import android.net.Uri

import pe.midanex.app.util.ImagePrep

internal suspend fun prepareProductBytes(
    context: Context,
    uri: Uri,
): ByteArray = ImagePrep.prepareAvatar(context, uri)
