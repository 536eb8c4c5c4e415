package de.teltedex.caldavmail.domain

/**
 * Both expiry fields are epoch milliseconds; accountPlan and preparedRefreshToken default to empty
 * strings.
 */
data class MorgaCloudSession(
    val userId: String,
    val email: String,
    val displayName: String,
    val deviceId: String,
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAtEpochMillis: Long,
    val refreshExpiresAtEpochMillis: Long,
    val accountPlan: String = "",
    /**
     * Refresh token prepared for a rotation that has not been committed yet;
     * empty when there is none.
     */
    val preparedRefreshToken: String = "",
)
