/*
 * Provides composition locals for calendar mail access, the account plan and the account
 * membership, plus a composable that keeps a membership current. The composable gets its result
 * from the controller. It starts a fresh state whenever the controller or identity changes and
 * restarts loading when the session changes. It shows the saved session's plan first, then polls
 * for a refresh every minute.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf

import de.teltedex.caldavmail.domain.MorgaAccountMembership
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.morgaCloudIdentityChanges
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * With no provider, readers get these defaults: no access, plan "free" and a default membership.
 */
internal val LocalCalendarMailAccess = staticCompositionLocalOf { false }
internal val LocalMorgaAccountPlan = staticCompositionLocalOf { "free" }
internal val LocalMorgaAccountMembership = staticCompositionLocalOf { MorgaAccountMembership() }

@Composable
internal fun rememberMorgaAccountMembership(controller: MorgaCloudController): MorgaAccountMembership {
    val sessionChanges by morgaCloudSessionChanges.collectAsState()
    val identityChanges by morgaCloudIdentityChanges.collectAsState()
    // Keying on the controller and identity discards the old state, so a new identity never sees
    // the previous account's membership.
    return key(controller, identityChanges) {
        val membership by
        produceState(MorgaAccountMembership(), sessionChanges) {
            val session = controller.loadSavedSession()
            // Seeds the plan before the first network refresh, so the saved plan shows at once.
            value = value.copy(plan = session?.accountPlan ?: "free")
            // Refresh every minute; if the refresh yields nothing or fails (cloud unreachable), fall
            // back to the saved session's plan.
            while (isActive) {
                // Cancellation is rethrown so the loop stops when the key or session changes or
                // composition ends.
                val refreshed = try { controller.refreshAccountMembership() } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
                value =
                    refreshed ?: run {
                        val cached = controller.loadSavedSession()
                        // This fallback keeps only the plan and resets every other membership
                        // field to its default.
                        MorgaAccountMembership(plan = cached?.accountPlan ?: "free")
                    }
                delay(60_000L)
            }
        }
        membership
    }
}
