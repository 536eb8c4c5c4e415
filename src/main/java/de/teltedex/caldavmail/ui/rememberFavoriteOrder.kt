package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Outlives the settings row that asked, so leaving the page does not lose the order. */
private val favoriteOrderScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Puts the favourite calendars in the order of their own names, so the editor offers them by the
 * names the user gave; favourites without an own name follow in their old order.
 */
internal fun MorgaCloudController.rememberFavoriteOrder(names: Map<String, String>) {
    favoriteOrderScope.launch {
        runCatching {
            val preferences = preferencesStore.load()
            val (named, rest) = preferences.favoriteCalendarIds.partition { it in names }
            preferencesStore.save(
                preferences.copy(favoriteCalendarIds = named.sortedBy { names.getValue(it).lowercase() } + rest),
            )
        }
    }
}
