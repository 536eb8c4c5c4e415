package de.teltedex.caldavmail.domain

/** Validates credentials and endpoint reachability of an account. */
interface AccountConnectionTester {
    /**
     * Checks the whole account at once; testMail checks a single IMAP or SMTP endpoint.
     */
    suspend fun test(account: AccountDraft): ConnectionTestSummary

    /** Tests one IMAP/SMTP endpoint. */
    suspend fun testMail(
        account: AccountDraft,
        protocol: MailConnectionProtocol,
    ): ConnectionCheckState
}
