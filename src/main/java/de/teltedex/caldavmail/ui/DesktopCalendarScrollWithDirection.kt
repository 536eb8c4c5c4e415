/*
 * Forwards its direction and view state to scrollDesktopCalendar as DesktopCalendarGridScroll
 * does, differing only in passing syncPager = true instead of relying on the callee's default.
 * Choosing between the two classes therefore decides only that flag.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState

internal class DesktopCalendarScrollWithDirection(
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
            syncPager = true,
        )
    }
}
