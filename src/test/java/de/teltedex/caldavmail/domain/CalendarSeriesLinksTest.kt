/*
 * Checks that an invitation assigned to a calendar collection the account already lists yields a
 * link. Turned into a remembered assignment for the same account, that link keeps the given
 * resource URL. Converted on to the protocol form, its target UID is the given series UID.
 */
package de.teltedex.caldavmail.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class CalendarSeriesLinksTest {
    @Test
    fun aLinkIntoADiscoveredCollectionIsUsedAgain() {
        val work = CalendarCollection("https://dav.example.test/alice/work/", "Arbeit")
        val account = AccountDraft("alice@example.test", "alice", "pw", "imap.example.test", 993, "smtp.example.test", 465,
            "https://dav.example.test/", calendarCollections = listOf(work))
        val invitation = CalendarInvitationDetails("REQUEST", "meet-1@example.test", 1, "Treffen", "", "", "bob@example.test",
            listOf("alice@example.test"), 0, 0, "UTC", "", "20260105T100000Z", "", true)
        val link = calendarAssignmentLink(account, account, work.url, invitation, "${work.url}series.ics", "series-1", "carol@example.test")
        val assignment = link?.rememberedOccurrenceAssignment(account)
        assertEquals("${work.url}series.ics", assignment?.resourceUrl)
        assertEquals("series-1", assignment!!.toProtocolOccurrenceAssignment(account).targetUid())
    }
}
