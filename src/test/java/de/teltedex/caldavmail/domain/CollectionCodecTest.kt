/*
 * Round-trips a collection snapshot through CollectionCodec, then decodes a record written in the
 * older nine-field layout. The old layout stores no format versions, so the decoded record may
 * differ from the new one only in its conflict and its minimum format version.
 */
package de.teltedex.caldavmail.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class CollectionCodecTest {
    @Test
    fun formatVersionsSurviveAndNineFieldRecordsStillRead() {
        val record = CollectionRecord("notes.page", "p1", "x", revision = 3, conflict = CollectionRemote(4, "y", false, 2), minimumFormatVersion = 2)
        val snapshot = CollectionSnapshot(5, listOf(record))
        assertEquals(snapshot, CollectionCodec.decode(CollectionCodec.encode(snapshot)))
        // A record stored before the versions were kept: nine fields, a three-field conflict.
        val old = CollectionFields.encode("collection-v1", "5", CollectionFields.encode("notes.page", "p1", "x", "3", "1", "true", "false", "false", CollectionFields.encode("4", "y", "false")))
        assertEquals(CollectionSnapshot(5, listOf(record.copy(conflict = CollectionRemote(4, "y", false), minimumFormatVersion = 1))), CollectionCodec.decode(old))
    }
}
