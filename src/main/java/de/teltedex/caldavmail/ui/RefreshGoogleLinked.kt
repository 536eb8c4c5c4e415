/*
 * Sets a Compose flag to whether a Google account draft has mail authorization. Any lookup error
 * yields false, and a null draft leaves the flag untouched.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.hasGoogleMailAuthorization

import java.util.concurrent.CancellationException

suspend fun refreshGoogleLinked(googleAccount: AccountDraft?, googleLinked: MutableState<Boolean>) {
    if (googleAccount == null) {
        return
    }
    googleLinked.value = try {
        hasGoogleMailAuthorization(googleAccount)
    } catch (e: CancellationException) {
        // Cancellation is rethrown, not turned into false.
        throw e
    } catch (e: Exception) {
        false
    }
}
