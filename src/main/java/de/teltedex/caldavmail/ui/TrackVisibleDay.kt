package de.teltedex.caldavmail.ui

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

// Beobachtet den ersten sichtbaren Tag der Tagesliste und meldet ihn relativ zum Anker (Index 10000).
// Ausserhalb des Desktops wird waehrend eines laufenden Scrollvorgangs nichts gemeldet.
internal suspend fun trackVisibleDay(
    forDesktop: Boolean,
    bodyDays: androidx.compose.foundation.lazy.LazyListState,
    reportVisibleDay: (Int) -> Unit
) {
    snapshotFlow {
        // Off desktop, null during a scroll means nothing is reported until scrolling stops. Index
        // 10003 is reported as 3, and 9998 as -2.
        if (!forDesktop && bodyDays.isScrollInProgress) null else bodyDays.firstVisibleItemIndex
    }.collectLatest { firstVisibleItem ->
        firstVisibleItem?.let { reportVisibleDay(it - 10000) }
    }
}
