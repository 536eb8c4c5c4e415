/*
 * Reacts to a ViewPager2, reached through a mutable reference, only while scrolling is idle. When
 * scrolling settles, it commits the selected page. A posted callback then applies any deferred
 * page update kept in the pager's HtmlPagerState tag. A page selection made while idle posts an
 * alignment, which is skipped while pages are being applied.
 */
package de.teltedex.caldavmail.ui

import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

internal class PagerPageChangeCallback(
    private val pagerRef: Ref.ObjectRef<ViewPager2>,
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageScrollStateChanged(state: Int) {
        if (state != ViewPager2.SCROLL_STATE_IDLE) return
        commitSelectedPage(pagerRef)
        pagerRef.element.post {
            val pager = pagerRef.element
            val state = pager.tag as? HtmlPagerState ?: return@post
            // Idle is checked again because scrolling can restart before the posted code runs.
            if (pager.scrollState == ViewPager2.SCROLL_STATE_IDLE) {
                val pending = state.deferredUpdate ?: return@post
                state.applyPages(pager, pending.pages, pending.selectedPageId)
            }
        }
    }

    override fun onPageSelected(position: Int) {
        if (pagerRef.element.scrollState != ViewPager2.SCROLL_STATE_IDLE) return
        pagerRef.element.post {
            val pager = pagerRef.element
            val state = pager.tag as? HtmlPagerState ?: return@post
            if (pager.scrollState == ViewPager2.SCROLL_STATE_IDLE && !state.applyingPages) {
                state.alignSelectedPage(pager)
            }
        }
    }
}
