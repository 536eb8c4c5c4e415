package de.teltedex.caldavmail.domain

// Reads the default DAV calendar principal for an account and collection.
internal object DavDeviceCalendarDirectionReviewPrincipalReader :
    suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity {
    /**
     * Adapts readDefaultDavCalendarPrincipal to the suspend function type so it can be passed as a
     * value.
     */
    override suspend fun invoke(
        draft: AccountDraft,
        collection: CalendarCollection,
    ): CalendarPrincipalIdentity = readDefaultDavCalendarPrincipal(draft, collection)
}
