/*
 * Holds one scroll request for the desktop calendar and, when run, hands its stored direction and
 * view state to scrollDesktopCalendar without a syncPager argument, so the callee's default
 * applies.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState

internal class DesktopCalendarGridScroll(
    private val direction: Int,
    private val desktopDays: LazyListState,
    private val rangeKind: CalendarRangeKind,
    private val rangeAmount: Int,
    private val pagerState: PagerState,
) {
    suspend fun run() {
        scrollDesktopCalendar(
            desktopDays = desktopDays,
            rangeKind = rangeKind,
            rangeAmount = rangeAmount,
            pagerState = pagerState,
            direction = direction,
        )
    }
}
