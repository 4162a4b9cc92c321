/*
 * Persists the signed-in session in private SharedPreferences: save writes tokens and profile
 * together, the update methods change single profile fields, and clear wipes it all. Getters read
 * storage on each access, with no caching.
 */
package pe.midanex.app.data

import android.content.Context
import android.content.SharedPreferences

class TokenStore(context: Context) {
    /**
     * Preference keys; renaming one leaves previously stored values unreadable under the new name.
     */
    private companion object {
        const val KEY_ACCESS  = "access"
        const val KEY_REFRESH = "refresh"
        const val KEY_EMAIL   = "email"
        const val KEY_NAME    = "name"
        const val KEY_PHONE   = "phone"
        const val KEY_PHONE_VERIFIED = "phone_verified"
        const val KEY_AVATAR  = "avatar_url"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("maki_session", Context.MODE_PRIVATE)

    val accessToken:  String? get() = prefs.getString(KEY_ACCESS,  null)
    val refreshToken: String? get() = prefs.getString(KEY_REFRESH, null)
    val email:        String? get() = prefs.getString(KEY_EMAIL,   null)
    val name:         String? get() = prefs.getString(KEY_NAME,    null)
    val phone:        String? get() = prefs.getString(KEY_PHONE,   null)
    /**
     * Defaults to false when nothing was saved or after clear.
     */
    val phoneVerified: Boolean get() = prefs.getBoolean(KEY_PHONE_VERIFIED, false)
    val avatarUrl:    String? get() = prefs.getString(KEY_AVATAR,  null)
    /**
     * Blank counts as logged out, so an empty access token passed to save still reads as signed
     * out.
     */
    val isLoggedIn:   Boolean get() = !accessToken.isNullOrBlank()

    /**
     * Rewrites every field at once; omitted optional arguments store null, which SharedPreferences
     * treats as removing the key, so older profile values are dropped.
     */
    fun save(access: String, refresh: String, email: String, name: String? = null, phone: String? = null, phoneVerified: Boolean = false, avatar: String? = null) {
        prefs.edit()
            .putString(KEY_ACCESS,  access)
            .putString(KEY_REFRESH, refresh)
            .putString(KEY_EMAIL,   email)
            .putString(KEY_NAME,    name)
            .putString(KEY_PHONE,   phone)
            .putBoolean(KEY_PHONE_VERIFIED, phoneVerified)
            .putString(KEY_AVATAR,  avatar)
            .apply()
    }

    fun updatePhone(phone: String?, verified: Boolean) {
        prefs.edit()
            .putString(KEY_PHONE, phone)
            .putBoolean(KEY_PHONE_VERIFIED, verified)
            .apply()
    }

    fun updateName(name: String?) {
        prefs.edit().putString(KEY_NAME, name).apply()
    }

    fun updateAvatar(url: String?) {
        prefs.edit().putString(KEY_AVATAR, url).apply()
    }

    /**
     * Also drops both tokens, so isLoggedIn turns false.
     */
    fun clear() = prefs.edit().clear().apply()
}
