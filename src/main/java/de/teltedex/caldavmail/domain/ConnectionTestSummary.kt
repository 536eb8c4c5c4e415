/*
 * Groups IMAP, SMTP and CalDAV check results; the test succeeds only when all three do.
 */
package de.teltedex.caldavmail.domain

data class ConnectionTestSummary(
    val imap: ConnectionCheckState,
    val smtp: ConnectionCheckState,
    val calDav: ConnectionCheckState
) {
    val successful: Boolean
        get() = imap.success && smtp.success && calDav.success
}
