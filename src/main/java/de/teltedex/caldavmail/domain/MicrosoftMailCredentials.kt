/*
 * Holds one Microsoft mail sign-in. A blank client ID or refresh token fails construction, while a
 * blank email is allowed.
 */
package de.teltedex.caldavmail.domain

class MicrosoftMailCredentials(
    val clientId: String,
    val refreshToken: String,
    val emailAddress: String,
) {
    init {
        require(clientId.isNotBlank() && refreshToken.isNotBlank())
    }

    fun matches(email: String): Boolean {
        return emailAddress.trim().equals(email.trim(), ignoreCase = true)
    }
}
