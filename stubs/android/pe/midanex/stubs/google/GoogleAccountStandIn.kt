// Stand-in for Google sign-in (Credential Manager / Play services), which can't run here.
package pe.midanex.stubs.google

/**
 * The device's Google sign-in as a run or a test sets it. [available] false means the device
 * offers no Google sign-in; a null [account] means no Google account on the device; a null
 * [idToken] means the user closes the account chooser; a non-null [error] makes the request fail.
 * [lastClientId] records the server client id of the last request.
 */
object GoogleAccountStandIn {
    var available: Boolean = true
    var account: String? = null
    var idToken: String? = null
    var error: Exception? = null
    var lastClientId: String? = null
}
