package de.teltedex.caldavmail.domain

interface MorgaCloudSessionStore {
    suspend fun load(): MorgaCloudSession?
    suspend fun save(session: MorgaCloudSession)
    /**
     * Save a session while a token refresh is in progress. By default this is
     * the same as [save].
     */
    suspend fun saveDuringRefresh(session: MorgaCloudSession) {
        // Overriding only save also changes refresh-time saves, unless this method is overridden
        // too.
        save(session)
    }
    suspend fun clear()
}
