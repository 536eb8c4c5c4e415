package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

/**
 * The mail reader's pages on a phone: a ViewPager2 with one HtmlPagerAdapter page per message of
 * the list as it is shown, so a sideways swipe opens the neighbouring message. [pages] are
 * applied through the pager's HtmlPagerState; pages that change while a swipe runs wait for it to
 * end (DeferredHtmlPagerUpdate). A finished swipe reports its page id through [onPageSelected];
 * [onAction] gets a page's header button names and its tapped links.
 */
@Composable
internal fun MailReaderPager(
    pages: List<PlatformHtmlMessagePage>,
    selectedPageId: String,
    onPageSelected: (String) -> Unit,
    onAction: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val selected = rememberUpdatedState(onPageSelected)
    val action = rememberUpdatedState(onAction)
    AndroidView(
        factory = { context ->
            val pagerRef = Ref.ObjectRef<ViewPager2>()
            ViewPager2(context).also { pager ->
                pagerRef.element = pager
                val adapter = HtmlPagerAdapter({ pagerRef.element }) { page, name -> action.value(page, name) }
                adapter.density = context.resources.displayMetrics.density
                pager.adapter = adapter
                // The adapter destroys a page's WebView when the page is recycled, so a recycled
                // holder is never bound again: the pool keeps none and each page gets a new one.
                (pager.getChildAt(0) as? RecyclerView)?.recycledViewPool?.setMaxRecycledViews(0, 0)
                // The neighbours are bound ahead, so a swipe shows their header at once.
                pager.offscreenPageLimit = 1
                pager.tag = HtmlPagerState(
                    adapter = adapter,
                    selectedPageId = selectedPageId,
                    isActive = true,
                    onAction = { page, name -> action.value(page, name) },
                    onPageSelected = { selected.value(it) },
                )
                pager.registerOnPageChangeCallback(PagerPageChangeCallback(pagerRef))
            }
        },
        update = { pager ->
            val state = pager.tag as HtmlPagerState
            if (pager.scrollState != ViewPager2.SCROLL_STATE_IDLE) {
                state.deferredUpdate = DeferredHtmlPagerUpdate(pages, selectedPageId)
            } else {
                state.applyPages(pager, pages, selectedPageId)
            }
        },
        onRelease = { pager ->
            (pager.tag as? HtmlPagerState)?.isActive = false
            // Detaching the adapter ends its render jobs and destroys its WebViews.
            pager.adapter = null
        },
        modifier = modifier,
    )
}
