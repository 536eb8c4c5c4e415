package de.teltedex.caldavmail.domain

internal class GoogleMailCredentials(
    val clientId: String,
    val clientSecret: String,
    val refreshToken: String,
    val emailAddress: String,
) {
    /**
     * Any blank field throws IllegalArgumentException, so decode cannot yield partial credentials.
     */
    init {
        require(
            clientId.isNotBlank() &&
                clientSecret.isNotBlank() &&
                refreshToken.isNotBlank() &&
                emailAddress.isNotBlank(),
        )
    }

    fun matches(email: String): Boolean =
        emailAddress.trim().equals(email.trim(), ignoreCase = true)
}
