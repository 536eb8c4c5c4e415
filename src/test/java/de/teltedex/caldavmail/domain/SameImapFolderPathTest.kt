/*
 * Checks sameImapFolderPath, called plainly and as an extension: a leading INBOX segment matches
 * in any case before a slash or dot, while other names, including Inboxes, must match exactly.
 */
package de.teltedex.caldavmail.domain

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SameImapFolderPathTest {
    @Test
    fun inboxMatchesInAnyCaseAlsoAsFirstLevel() {
        assertTrue(sameImapFolderPath("inbox", "INBOX"))
        assertTrue("Inbox/Work".sameImapFolderPath("INBOX/Work"))
        assertTrue(sameImapFolderPath("inbox.Work", "INBOX.Work"))
    }

    @Test
    fun otherNamesCompareExactly() {
        assertFalse(sameImapFolderPath("Sent", "sent"))
        assertFalse(sameImapFolderPath("INBOX/work", "INBOX/Work"))
        assertFalse(sameImapFolderPath("Inboxes", "INBOXES"))
    }
}
