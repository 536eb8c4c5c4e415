/*
 * Exercises CardDavClient against a Radicale server holding one address book: discovery, a full
 * sync, a created card, an incremental sync, and ETag-conditional PUT and DELETE. The calls share
 * the discovered book URL. Each sync's token feeds the next changes call, so the order matters.
 * The second sync sees the new card only because it starts from the first token, and the last sync
 * reports the deletion as a removed href.
 */
package de.teltedex.caldavmail.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** K2 against radicale: discovery, sync-collection, conditional PUT and DELETE. */
public class CardDavClientTest {
    /**
     * A vCard 3.0 with CRLF line ends and UID c1; its FN text is swapped later to build a changed
     * body for the stale PUT.
     */
    private static final String CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:c1\r\nFN:Ada Lovelace\r\n"
            + "N:Lovelace;Ada;;;\r\nEND:VCARD\r\n";

    @Test
    public void syncsAndWritesConditionally() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (TestServers.Radicale dav = new TestServers.Radicale("book", "VADDRESSBOOK")) {
            CardDavClient client = new CardDavClient();
            List<CardDavClient.Book> books = client.discover(dav.origin, TestServers.USER, TestServers.PASSWORD);
            assertEquals(dav.url("book"), books.get(0).url());
            String book = books.get(0).url();
            // A null token asks for the whole book, which is still empty.
            CardDavClient.Changes first = client.changes(book, TestServers.USER, TestServers.PASSWORD, null);
            assertTrue(first.cards().isEmpty());

            // The ETag is empty because the card does not exist yet; the returned href and etag
            // drive every later conditional call.
            CardDavClient.Card created = client.put(book, book + "c1.vcf", "", CARD, TestServers.USER, TestServers.PASSWORD);
            CardDavClient.Changes next = client.changes(book, TestServers.USER, TestServers.PASSWORD, first.token());
            assertEquals(1, next.cards().size());
            assertTrue(next.cards().get(0).vcard().contains("Ada Lovelace"));

            // A stale ETag is refused by the server for both PUT and DELETE.
            assertThrows(CardDavClient.PreconditionFailed.class, () -> client.put(book, created.href(), "\"stale\"",
                    CARD.replace("Ada Lovelace", "Ada King"), TestServers.USER, TestServers.PASSWORD));
            assertThrows(CardDavClient.PreconditionFailed.class, () -> client.delete(book, created.href(),
                    "\"stale\"", TestServers.USER, TestServers.PASSWORD));
            // The creation ETag still matches because both stale attempts were refused and changed
            // nothing.
            client.delete(book, created.href(), created.etag(), TestServers.USER, TestServers.PASSWORD);
            // From next.token() only later changes come back, so removed() holds just the deleted
            // href.
            CardDavClient.Changes last = client.changes(book, TestServers.USER, TestServers.PASSWORD, next.token());
            assertEquals(List.of(created.href()), last.removed());
        }
    }
}
