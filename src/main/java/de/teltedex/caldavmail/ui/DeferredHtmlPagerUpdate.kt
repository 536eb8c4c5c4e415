/*
 * Holds a pending pager update, which accepts a swipe only if the selection is unchanged and the
 * swiped page is listed.
 */
package de.teltedex.caldavmail.ui

internal data class DeferredHtmlPagerUpdate(
    val pages: List<PlatformHtmlMessagePage>,
    val selectedPageId: String,
) {
    fun acceptsSwipe(previousPageId: String, swipedPageId: String): Boolean =
        selectedPageId == previousPageId && pages.any { page ->
            page.id == swipedPageId
        }
}
