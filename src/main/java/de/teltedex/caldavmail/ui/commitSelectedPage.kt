package de.teltedex.caldavmail.ui

import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

/**
 * Reports the page a finished swipe rests on as the selected page (HtmlPagerState.onPageSelected).
 * An update that arrived during the swipe (deferredUpdate) keeps the swipe when it leaves the
 * selection as it was and still holds the swiped page; otherwise the update wins, and its
 * selection is aligned when it is applied.
 */
internal fun commitSelectedPage(pagerRef: Ref.ObjectRef<ViewPager2>) {
    val pager = pagerRef.element
    val state = pager.tag as? HtmlPagerState ?: return
    if (!state.isActive) return
    val page = state.adapter.pageAt(pager.currentItem) ?: return
    val previous = state.selectedPageId
    if (page.id == previous) return
    val pending = state.deferredUpdate
    if (pending != null) {
        if (!pending.acceptsSwipe(previous, page.id)) return
        state.deferredUpdate = pending.copy(selectedPageId = page.id)
    }
    state.selectedPageId = page.id
    state.onPageSelected(page.id)
}
