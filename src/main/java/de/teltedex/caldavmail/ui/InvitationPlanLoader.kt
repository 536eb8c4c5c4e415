/*
 * Builds the preview plan for an invitation, using the current time in epoch milliseconds from
 * currentMorgaEpochMillis as the reference time.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.InvitationPreviewPlan
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.invitationPreviewPlan

internal suspend fun loadInvitationPreviewPlan(invitation: CalendarInvitationDetails): InvitationPreviewPlan =
    invitationPreviewPlan(invitation, currentMorgaEpochMillis())
