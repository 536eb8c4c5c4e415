/*
 * Tracks a ViewPager2 of HTML pages. applyPages drops any deferred update, submits the pages and
 * moves the pager to the selected page. It also posts a scroll reset once for each newly selected
 * id. applyingPages reads true only while the pages are submitted and aligned.
 */
package de.teltedex.caldavmail.ui

import androidx.viewpager2.widget.ViewPager2

internal class HtmlPagerState(
    val adapter: HtmlPagerAdapter,
    var selectedPageId: String,
    var lastResetPageId: String? = null,
    var isActive: Boolean,
    var onAction: (String, String) -> Unit,
    var onPageSelected: (String) -> Unit,
) {
    var deferredUpdate: DeferredHtmlPagerUpdate? = null
    var applyingPages = false
        private set

    fun applyPages(
        pager: ViewPager2,
        pages: List<PlatformHtmlMessagePage>,
        selectedPageId: String,
    ) {
        deferredUpdate = null
        this.selectedPageId = selectedPageId
        applyingPages = true
        try {
            adapter.submitPages(pages)
            alignSelectedPage(pager)
        } finally {
            applyingPages = false
        }
        // When the id matches the last reset, the current scroll is kept.
        if (lastResetPageId == selectedPageId) return
        lastResetPageId = selectedPageId
        pager.post {
            // The posted reset is skipped if the pager's tag is no longer this state or the
            // selection has moved on.
            if (pager.tag !== this) return@post
            if (this.selectedPageId != selectedPageId) return@post
            adapter.resetPageScroll(selectedPageId)
        }
    }

    fun alignSelectedPage(pager: ViewPager2) {
        val selectedIndex = adapter.pageIndex(selectedPageId)
        if (selectedIndex >= 0 && pager.currentItem != selectedIndex) {
            pager.setCurrentItem(selectedIndex, false)
        }
    }
}
