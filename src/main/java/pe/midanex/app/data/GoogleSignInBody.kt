package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body de la petición de sign-in con Google. Los campos con su valor por defecto
 * solo se codifican si el formato lo pide.
 */
@Serializable
data class GoogleSignInBody(
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("accept_terms") val acceptTerms: Boolean = false,
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val region: String? = null,
    val province: String? = null,
    val district: String? = null,
)
