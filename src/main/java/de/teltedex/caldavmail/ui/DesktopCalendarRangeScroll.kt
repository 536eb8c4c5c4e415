/*
 * Runs scrollDesktopCalendar for the current range with direction fixed at 0, unlike its sibling
 * classes, which take a direction. syncPager is left to the callee's default.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState

internal class DesktopCalendarRangeScroll(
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
            direction = 0,
        )
    }
}
