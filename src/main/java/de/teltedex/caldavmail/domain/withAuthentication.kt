package de.teltedex.caldavmail.domain

/**
 * Runs [block] with the signed-in session and the unlocked vault key: team calendar keys derive
 * from the vault key, so a call without both fails before it reaches the cloud.
 */
internal suspend fun <T> MorgaCloudController.withAuthentication(block: suspend (MorgaCloudSession, String) -> T): T {
    val (session, key) = teamAccess()
    return block(session, key)
}
