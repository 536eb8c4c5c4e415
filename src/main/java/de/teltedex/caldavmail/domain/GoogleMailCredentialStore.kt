/*
 * Stores Google mail OAuth credentials through the shared MailOAuthCredentialStore under the
 * "google-mail" key. They are written as five text fields, a version tag followed by client id,
 * client secret, refresh token and email, and decode reads the same layout back. refreshed keeps
 * every value except the refresh token.
 */
package de.teltedex.caldavmail.domain

internal class GoogleMailCredentialStore(
    storage: SecureTextStorage,
) : MailOAuthCredentialStore<GoogleMailCredentials>(storage, "google-mail") {
    override fun decode(fields: List<String>): GoogleMailCredentials {
        // A wrong field count or an unknown tag fails with IllegalArgumentException instead of
        // yielding partial credentials.
        require(fields.size == 5 && fields[0] == "google-mail-v1")
        return GoogleMailCredentials(fields[1], fields[2], fields[3], fields[4])
    }

    override fun encode(credentials: GoogleMailCredentials): List<String> = listOf(
        "google-mail-v1",
        credentials.clientId,
        credentials.clientSecret,
        credentials.refreshToken,
        credentials.emailAddress,
    )

    /**
     * Client values and refresh token must match exactly, while the email goes through matches,
     * ignoring case and surrounding spaces.
     */
    override fun sameAuthorization(
        current: GoogleMailCredentials,
        expected: GoogleMailCredentials,
    ): Boolean = current.clientId == expected.clientId &&
        current.clientSecret == expected.clientSecret &&
        current.refreshToken == expected.refreshToken &&
        current.matches(expected.emailAddress)

    override fun refreshed(
        current: GoogleMailCredentials,
        refreshToken: String,
    ): GoogleMailCredentials = GoogleMailCredentials(
        current.clientId,
        current.clientSecret,
        refreshToken,
        current.emailAddress,
    )
}
