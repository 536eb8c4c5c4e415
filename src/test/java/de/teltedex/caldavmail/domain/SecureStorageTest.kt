/*
 * Writes, reads back and deletes one named text through platformSecureTextStorage under
 * Robolectric. The test calls AndroidKeyStoreStandIn.install, then initializeSecureStorage, before
 * it asks for the storage.
 */
package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    @Test
    fun textWrittenAfterInitializationReadsBackAndDeletes() = runBlocking {
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val storage = platformSecureTextStorage()
        // The umlaut and ß make the round trip check non-ASCII text, not just plain letters.
        storage.write("greeting", "Grüße")
        assertEquals("Grüße", storage.read("greeting"))
        storage.delete("greeting")
        assertNull(storage.read("greeting"))
    }
}
