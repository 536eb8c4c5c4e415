/*
 * Saves an account and updates it with aliases, folder overrides, an SMTP TLS mode, a sync
 * interval and an empty unread-count target list. The stored account must then equal the update
 * field for field. A second test expects a Google-provider account to report no mail authorization
 * until Identity.grantForTest records a token for its address.
 */
package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import com.google.android.gms.auth.api.identity.Identity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode

/** M10: mail settings survive the account store; M2: Google sign-in grants nothing by itself. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailSettingsAndSignInTest {
    /**
     * Installs the key store and then initializes secure storage, the order both tests rely on.
     */
    private fun storage() {
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
    }

    @Test
    fun aliasesFolderRolesTlsAndIntervalSurviveTheStore() = runBlocking {
        storage()
        val account = AccountDraft("a@example.test", "a", "pw", "imap.example.test", 993, "smtp.example.test", 587, "")
        defaultAccountStore().save(account)
        // The interval goes through normalizeSyncIntervalMinutes, so the equality check compares
        // against whatever that returns for 30.
        val changed = account.copy(
            mailAliases = listOf(MailAlias("info@example.test", "Gruß", "<p>Gruß</p>")),
            mailboxOverrides = mapOf(MailboxRole.SENT to "Gesendet", MailboxRole.TRASH to "Papierkorb"),
            smtpTlsMode = MailTlsMode.STARTTLS,
            mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(30),
            unreadCountTargetAccountKeys = emptyList(),
        )
        defaultAccountStore().update(account.accountKey()) { changed }
        assertEquals(changed, defaultAccountStore().list().single())
    }

    @Test
    fun googleSignInHasNoTokenUntilTheStandInGrantsOne() = runBlocking {
        storage()
        // Hosts, ports and password are left empty or zero; only the address and the provider vary
        // between the two checks.
        val account = AccountDraft("g@gmail.test", "", "", "", 0, "", 0, "", provider = AccountProvider.GOOGLE)
        assertFalse(hasGoogleMailAuthorization(account))
        Identity.grantForTest("g@gmail.test", "token-1")
        assertTrue(hasGoogleMailAuthorization(account))
    }
}
