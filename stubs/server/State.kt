// Stand-in for the app's backend API (the real server is not available here): in-memory state.
// Users, sessions, tokens, phone codes and uploaded media live in plain maps guarded by one lock
// (use state.tx { ... } around any read or write; never suspend inside it).
package pe.midanex.stubs.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.Period
import java.util.Base64
import java.util.UUID

class User(
    val id: String,
    var email: String,
    var passwordHash: String?,
    var passwordSalt: String?,
    var firstName: String?,
    var lastName: String?,
    var phoneE164: String?,
    var phoneVerified: Boolean,
    var birthDate: String?,
    var region: String?,
    var province: String?,
    var district: String?,
    var googleLinked: Boolean,
    var consentVersion: String?,
    val createdAt: String = isoNow(),
    var avatarKey: String? = null,
    var verificationLevel: Int = 0,
    /** An adult accepted to be this minor's guardian (Guardians.kt). */
    var guardianLinked: Boolean = false,
)

class Session(
    val id: String,
    val userId: String,
    val deviceId: String?,
    var refreshToken: String,
    var refreshExpiresAt: Long,
    val createdAt: String = isoNow(),
    var lastSeenAt: String = isoNow(),
)

class AccessGrant(val sessionId: String, val userId: String, val expiresAt: Long)

class PhoneChallenge(val phoneE164: String, val code: String, val expiresAt: Long)

class MediaObject(
    val key: String,
    val ownerId: String,
    val kind: String,
    var contentType: String,
    val declaredSize: Long,
    val uploadToken: String,
    val uploadExpiresAt: Long,
    var bytes: ByteArray? = null,
    var confirmed: Boolean = false,
)

class StandInState(val geo: GeoData) {
    val lock = Any()
    val users = LinkedHashMap<String, User>()
    val sessions = LinkedHashMap<String, Session>()
    val accessGrants = HashMap<String, AccessGrant>()
    val phoneChallenges = HashMap<String, PhoneChallenge>() // by user id
    val media = LinkedHashMap<String, MediaObject>()
    val guardians = GuardianState()
    val verifications = HashMap<String, VerificationRequest>() // by user id
    val chat = ChatState(this)
    val business = BusinessState()
    val schools = SchoolsState()
    val schoolDialogs = SchoolDialogsState()

    inline fun <T> tx(block: () -> T): T = synchronized(lock) { block() }

    fun newId(): String = UUID.randomUUID().toString()

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** A verified owner of the number wins over an unverified one. */
    fun userByPhone(phone: String): User? =
        users.values.firstOrNull { it.phoneE164 == phone && it.phoneVerified }
            ?: users.values.firstOrNull { it.phoneE164 == phone }

    // ---- sessions and tokens ----

    fun openSession(user: User, deviceId: String?): Session {
        val session = Session(newId(), user.id, deviceId?.takeIf { it.isNotBlank() }, randomToken("rt_"), refreshExpiry())
        sessions[session.id] = session
        return session
    }

    /** New access token, and a new (rotated) refresh token, for [session]. */
    fun issueTokens(session: Session, user: User, base: String): TokenPairOut {
        val ttl = propLong("maki.stub.accessTtlSeconds", 900)
        val access = randomToken("at_")
        accessGrants[access] = AccessGrant(session.id, user.id, System.currentTimeMillis() + ttl * 1000)
        session.refreshToken = randomToken("rt_")
        session.refreshExpiresAt = refreshExpiry()
        session.lastSeenAt = isoNow()
        return TokenPairOut(access, session.refreshToken, ttl.toInt(), user.toDto(this, base))
    }

    fun authenticate(accessToken: String): AuthContext? {
        val grant = accessGrants[accessToken] ?: return null
        val session = sessions[grant.sessionId]
        if (session == null || grant.expiresAt <= System.currentTimeMillis()) {
            accessGrants.remove(accessToken)
            return null
        }
        val user = users[grant.userId] ?: return null
        session.lastSeenAt = isoNow()
        return AuthContext(user, session)
    }

    fun sessionByRefresh(refreshToken: String): Session? =
        sessions.values.firstOrNull { it.refreshToken == refreshToken && it.refreshExpiresAt > System.currentTimeMillis() }

    fun closeSession(sessionId: String) {
        sessions.remove(sessionId)
        accessGrants.values.removeIf { it.sessionId == sessionId }
    }

    private fun refreshExpiry(): Long =
        System.currentTimeMillis() + propLong("maki.stub.refreshTtlSeconds", 2_592_000) * 1000

    // ---- passwords ----

    fun setPassword(user: User, password: String) {
        val salt = randomToken("")
        user.passwordSalt = salt
        user.passwordHash = hash(salt, password)
    }

    fun passwordMatches(user: User, password: String): Boolean {
        val salt = user.passwordSalt ?: return false
        val stored = user.passwordHash ?: return false
        return MessageDigest.isEqual(stored.toByteArray(), hash(salt, password).toByteArray())
    }

    private fun hash(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private val random = SecureRandom()

        fun randomToken(prefix: String): String {
            val bytes = ByteArray(24).also { random.nextBytes(it) }
            return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        fun randomDigits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }
    }
}

// ---- account rules ----

fun currentConsentVersion(): String = System.getProperty("maki.stub.consentVersion")?.trim() ?: "2025-01"

/** Years of age from a yyyy-MM-dd birth date, or null. */
fun ageOf(birthDate: String?): Int? =
    birthDate?.let { runCatching { Period.between(LocalDate.parse(it), LocalDate.now()).years }.getOrNull() }

fun ageBandOf(user: User): String? = ageOf(user.birthDate)?.let { if (it < 18) "minor" else "adult" }

/** A minor without a linked guardian only explores (read only), with one is social; everyone else has a full account. */
fun tierOf(user: User): String = when {
    ageBandOf(user) != "minor" -> "full"
    user.guardianLinked -> "social"
    else -> "explore"
}

fun capabilitiesOf(user: User): List<String> = when (tierOf(user)) {
    "explore" -> listOf("guardian_invite")
    "social" -> listOf("chat", "calls", "status", "groups")
    else -> listOf("chat", "calls", "status", "groups", "business", "schools")
}

// ---- response shapes (snake_case, as the app reads them) ----

@Serializable
data class UserOut(
    val id: String,
    val email: String,
    @SerialName("display_name") val displayName: String?,
    @SerialName("first_name") val firstName: String?,
    @SerialName("last_name") val lastName: String?,
    @SerialName("phone_e164") val phoneE164: String?,
    @SerialName("phone_verified") val phoneVerified: Boolean,
    @SerialName("avatar_url") val avatarUrl: String?,
    val region: String?,
    val province: String?,
    val district: String?,
    @SerialName("birth_date") val birthDate: String?,
    @SerialName("verification_level") val verificationLevel: Int,
    val tier: String,
    @SerialName("age_band") val ageBand: String?,
    @SerialName("consent_pending") val consentPending: Boolean,
    val capabilities: List<String>,
    @SerialName("has_password") val hasPassword: Boolean,
    @SerialName("created_at") val createdAt: String,
)

@Serializable
data class TokenPairOut(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Int,
    val user: UserOut,
)

fun displayNameOf(user: User): String? =
    listOfNotNull(user.firstName, user.lastName).joinToString(" ").trim().ifEmpty { null }

fun User.toDto(state: StandInState, base: String): UserOut = UserOut(
    id = id,
    email = email,
    displayName = displayNameOf(this),
    firstName = firstName,
    lastName = lastName,
    phoneE164 = phoneE164,
    phoneVerified = phoneVerified,
    avatarUrl = avatarKey?.takeIf { state.media[it]?.bytes != null }?.let { mediaUrl(base, it) },
    region = region,
    province = province,
    district = district,
    birthDate = birthDate,
    verificationLevel = verificationLevel,
    tier = tierOf(this),
    ageBand = ageBandOf(this),
    consentPending = consentVersion != currentConsentVersion(),
    capabilities = capabilitiesOf(this),
    hasPassword = passwordHash != null,
    createdAt = createdAt,
)
