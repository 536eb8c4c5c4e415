/*
 * Exposes a user code and verification URL, plus a suspending poll for the outcome.
 */
package de.teltedex.caldavmail.domain

interface MicrosoftMailSignIn {
    val userCode: String
    val verificationUrl: String

    suspend fun poll(): MicrosoftMailSignInResult
}
