package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountProviderDiscovery
import de.teltedex.caldavmail.domain.ProviderConnectionProfile
import de.teltedex.caldavmail.domain.ProviderDiscoveryResult
import de.teltedex.caldavmail.domain.mailProfileForAutofill
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Runs the debounced provider-discovery lookup for the email entered on the
 * account screen and applies the result to the screen state.
 *
 * The job owns no state of its own -- it reads and writes the screen state it is given (the email-address field,
 * the detected providers, the status/progress flags, etc.).
 */
internal class ProviderDiscoveryJob(
    private val newMailAddress: String?,
    private val providerDiscovery: AccountProviderDiscovery,
    private val i18n: MorgaI18n,
    private val applyProviderProfile: (ProviderConnectionProfile?, Boolean) -> Unit,
    private val detectingProvider: MutableState<Boolean>,
    private val emailAddress: MutableState<String>,
    private val providerProfiles: MutableState<List<ProviderConnectionProfile>>,
    private val proposedCalendarEndpoint: MutableState<String?>,
    private val mailServerManuallyEdited: MutableState<Boolean>,
    private val providerStatus: MutableState<String?>,
    private val autoFilledProfile: MutableState<ProviderConnectionProfile?>,
) {
    suspend fun run(scope: CoroutineScope) {
        // A null address means no lookup is wanted, and the progress flag is left untouched.
        val requestedAddress = newMailAddress ?: return
        detectingProvider.value = true
        try {
            // Debounce: delay is cancellable, so a run cancelled within these 450 ms never reaches
            // discover.
            delay(450)
            val discovery = providerDiscovery.discover(requestedAddress)
            // Drop the result if the screen is gone or the address changed meanwhile
            if (!scope.isActive || currentEmail() != requestedAddress) return
            applyDiscovery(discovery)
        } catch (exception: CancellationException) {
            // Rethrown so cancellation propagates instead of being shown as a status error.
            throw exception
        } catch (exception: Exception) {
            // Errors, like results, are shown only if the address is still the one in the field.
            if (scope.isActive && currentEmail() == requestedAddress) {
                providerStatus.value = safeUiError(exception)
            }
        } finally {
            // Cleared only while the scope is active, so a cancelled run leaves the flag as it is.
            if (scope.isActive) detectingProvider.value = false
        }
    }

    private fun currentEmail(): String = emailAddress.value.trim()

    private fun applyDiscovery(discovery: ProviderDiscoveryResult) {
        providerProfiles.value = discovery.profiles
        proposedCalendarEndpoint.value = discovery.calendarEndpoint
        val profile = discovery.mailProfileForAutofill()
        // A manual mail-server edit blocks autofill, but the profiles and calendar endpoint are
        // still published.
        val shouldAutofillMail = profile != null && !mailServerManuallyEdited.value
        providerStatus.value = providerStatusText(discovery, shouldAutofillMail)
        if (profile != null && !mailServerManuallyEdited.value) {
            applyProviderProfile(profile, false)
            autoFilledProfile.value = profile
        }
    }

    private fun providerStatusText(
        discovery: ProviderDiscoveryResult,
        shouldAutofillMail: Boolean,
    ): String? = when {
        // There is no status text after autofill. An empty profile list also makes none() true, so
        // the manual hint shows.
        shouldAutofillMail -> null
        discovery.profiles.none { it.suppliesMailServers } -> i18n.text("account.autoconfig_manual")
        else -> i18n.text("account.autoconfig_available")
    }

}
