/*
 * Adapts the generic OAuth credential store to Microsoft mail under the name "microsoft-mail".
 * Each credential is kept as three fields in a fixed order: client ID, refresh token, email
 * address.
 */
package de.teltedex.caldavmail.domain

class MicrosoftMailCredentialStore(
    storage: SecureTextStorage,
) : MailOAuthCredentialStore<MicrosoftMailCredentials>(storage, "microsoft-mail") {

    override fun decode(fields: List<String>): MicrosoftMailCredentials {
        // Stored data with any other field count fails here with IllegalArgumentException.
        require(fields.size == 3)
        return MicrosoftMailCredentials(fields[0], fields[1], fields[2])
    }

    override fun encode(credentials: MicrosoftMailCredentials): List<String> {
        return listOf(credentials.clientId, credentials.refreshToken, credentials.emailAddress)
    }

    override fun sameAuthorization(
        current: MicrosoftMailCredentials,
        expected: MicrosoftMailCredentials,
    ): Boolean {
        // Tokens must match exactly, but the email is compared through matches, so case and
        // surrounding whitespace are ignored.
        return current.clientId == expected.clientId &&
            current.refreshToken == expected.refreshToken &&
            current.matches(expected.emailAddress)
    }

    override fun refreshed(
        current: MicrosoftMailCredentials,
        refreshToken: String,
    ): MicrosoftMailCredentials {
        return MicrosoftMailCredentials(current.clientId, refreshToken, current.emailAddress)
    }
}
