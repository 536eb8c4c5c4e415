package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.InvitationAnswer

/**
 * A busy event is filled with its calendar's colour; a free or tentative one only tinted and
 * outlined, so it reads as time that is not taken for sure (its text stays dark, see the callers).
 */
internal fun Modifier.calendarTimedEventFill(tint: Color, event: CalendarEvent): Modifier {
    val shape = RoundedCornerShape(4.dp)
    return if (event.showAs == CalendarShowAs.BUSY && event.participationStatus != InvitationAnswer.TENTATIVE) {
        background(tint, shape)
    } else {
        background(tint.copy(alpha = 0.25f), shape).border(1.dp, tint, shape)
    }
}
