package pe.midanex.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Picked images made ready to upload, as JPEG (what the upload calls send by default). Like VideoPrep, failures
 * throw IllegalStateException with a message for the user; callers run these off the main thread.
 */
object ImagePrep {
    private const val CHAT_MAX_SIDE = 1600
    private const val AVATAR_SIDE = 512
    private const val QUALITY = 85

    /** A photo for a chat, a status or a voucher: the longest side at most 1600 px. */
    fun prepareChat(context: Context, uri: Uri): PreparedChatPhoto {
        val source = decode(context, uri)
        val scale = min(1f, CHAT_MAX_SIDE.toFloat() / max(source.width, source.height))
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(source, (source.width * scale).roundToInt(), (source.height * scale).roundToInt(), true)
        } else {
            source
        }
        return PreparedChatPhoto(jpeg(bitmap), bitmap.width, bitmap.height)
    }

    /** A square picture (avatar, logo, product): the centre of the image, 512 px a side. */
    fun prepareAvatar(context: Context, uri: Uri): ByteArray {
        val source = decode(context, uri)
        val side = min(source.width, source.height)
        val square = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        return jpeg(Bitmap.createScaledBitmap(square, AVATAR_SIDE, AVATAR_SIDE, true))
    }

    private fun decode(context: Context, uri: Uri): Bitmap {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("No se pudo leer la imagen")
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException("El archivo no es una imagen válida")
    }

    private fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }.toByteArray()
}
