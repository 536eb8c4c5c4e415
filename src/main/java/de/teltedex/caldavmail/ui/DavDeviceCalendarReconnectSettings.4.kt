package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.calendarConnectionReview

/**
 * Switches to another sync direction. A plan prepared for the former direction
 * no longer applies, so it is dropped.
 */
internal fun selectReconnectDirection(
    target: DavDeviceDirection,
    direction: MutableState<DavDeviceDirection>,
    plan: MutableState<DavDeviceCalendarReconnectPlan?>
) {
    direction.value = target
    // Cleared even when target equals the current direction, so reselecting the same direction
    // also discards the plan.
    plan.value = null
}

/** Closes the reconnect dialog; disabled while an action is running. */
@Composable
internal fun DavDeviceCalendarReconnectDismissButton(
    busy: Boolean,
    opened: MutableState<Boolean>,
    label: @Composable RowScope.() -> Unit
) {
    // Disabled while busy so the dialog cannot be closed while a started action is still running.
    TextButton(
        onClick = { opened.value = false },
        enabled = !busy,
        content = label
    )
}

/**
 * Starts the reconnect. The button is only shown when the binding has a
 * calendar connection review to act on.
 */
@Composable
internal fun DavDeviceCalendarReconnectConfirmButton(
    binding: DavDeviceBinding,
    busy: Boolean,
    run: (suspend () -> Unit) -> Unit,
    reconnect: suspend () -> Unit,
    label: @Composable RowScope.() -> Unit
) {
    // With no review the button is left out entirely rather than shown disabled, leaving only
    // dismiss.
    if (calendarConnectionReview(binding) != null) {
        TextButton(
            onClick = { run(reconnect) },
            enabled = !busy,
            content = label
        )
    }
}

/**
 * Keep-dialog content for a presence proposal: one button per side on which
 * the calendar is still present.
 */
@Composable
internal fun ColumnScope.DavDeviceCalendarPresenceKeepButtons(
    proposal: DavCalendarPresenceProposal,
    busy: Boolean,
    run: (suspend () -> Unit) -> Unit,
    keepRemote: suspend () -> Unit,
    keepLocal: suspend () -> Unit,
    remoteLabel: @Composable RowScope.() -> Unit,
    localLabel: @Composable RowScope.() -> Unit
) {
    if (proposal.snapshot.remotePresent) {
        TextButton(
            onClick = { run(keepRemote) },
            enabled = !busy,
            content = remoteLabel
        )
    }
    // Both flags are checked independently: when the calendar is present on both sides both
    // buttons appear, and when it is present on neither the dialog gets no keep button.
    if (proposal.snapshot.localPresent) {
        TextButton(
            onClick = { run(keepLocal) },
            enabled = !busy,
            content = localLabel
        )
    }
}

/** Keep-dialog content for an unmapped calendar that is retained separately. */
@Composable
internal fun ColumnScope.DavDeviceCalendarUnmappedKeepButton(
    busy: Boolean,
    run: (suspend () -> Unit) -> Unit,
    keepSeparate: suspend () -> Unit,
    label: @Composable RowScope.() -> Unit
) {
    // Shown unconditionally, unlike the presence buttons.
    TextButton(
        onClick = { run(keepSeparate) },
        enabled = !busy,
        content = label
    )
}
