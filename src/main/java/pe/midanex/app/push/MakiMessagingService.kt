package pe.midanex.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import pe.midanex.app.R

/**
 * Notificaciones push de la app. The FCM service itself is not part of this build, so only the
 * channel setup that MainActivity runs at start lives here. A notification tap opens MainActivity
 * with the extras open_chat = true and conversation_id.
 */
object MakiMessagingService {
    /** The one channel, named by push_channel_name and described by push_channel_description. */
    const val CHANNEL_ID = "maki_messages"

    fun ensureChannels(context: Context) {
        // Creating an existing channel again only updates its name and description.
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = context.getString(R.string.push_channel_description)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
