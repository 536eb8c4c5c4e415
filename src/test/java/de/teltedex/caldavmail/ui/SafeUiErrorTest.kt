/*
 * Checks both the extension and the plain form of safeUiError: a message that is a catalogue key
 * is translated, another message keeps only its first line, an empty one gets a generic text, and
 * a given translator replaces the catalogue.
 */
package de.teltedex.caldavmail.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class SafeUiErrorTest {
    @Test
    fun keysAreTranslatedOtherMessagesShownAndEmptyOnesGetAGenericText() {
        assertEquals("Die Suche ist fehlgeschlagen.", IllegalStateException("mail.search_failed").safeUiError())
        // Everything after the first line break is dropped, so the stack-trace line never reaches
        // the screen.
        assertEquals("Server antwortet nicht.", safeUiError(IllegalStateException("Server antwortet nicht.\n\tat x.y(Z.java:1)")))
        assertEquals("Ein unbekannter Fehler ist aufgetreten.", RuntimeException().safeUiError())
        // The lambda receives the key and its result is shown as it is.
        assertEquals("K:mail.search_failed", IllegalStateException("mail.search_failed").safeUiError { key, _ -> "K:$key" })
    }
}
