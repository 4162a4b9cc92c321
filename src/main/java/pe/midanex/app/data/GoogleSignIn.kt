package pe.midanex.app.data

import android.content.Context
import pe.midanex.stubs.google.GoogleAccountStandIn

/**
 * Google sign-in on the device: asks the device's Google account for an ID token that the server
 * checks (AuthRepository.googleSignIn). The service behind it is GoogleAccountStandIn.
 */
object GoogleSignIn {
    sealed interface Result {
        data class Token(val idToken: String) : Result
        /** The user closed the account chooser. */
        data object Cancelled : Result
        /** No Google account on the device. */
        data object NoAccount : Result
        data class Failed(val error: Exception) : Result
    }

    fun isAvailable(context: Context): Boolean = GoogleAccountStandIn.available

    /** [serverClientId] is the web client id the token is issued for. */
    suspend fun idToken(context: Context, serverClientId: String): Result {
        val service = GoogleAccountStandIn
        service.lastClientId = serverClientId
        service.error?.let { return Result.Failed(it) }
        if (service.account == null) return Result.NoAccount
        return service.idToken?.let { Result.Token(it) } ?: Result.Cancelled
    }
}
