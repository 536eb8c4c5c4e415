/*
 * Shows each message page in a ViewPager2 as a WebView with a native header view laid over its top
 * edge. Binding builds a key from everything that affects the rendered document, prepares the HTML
 * on a background dispatcher, then loads it on the main thread while the WebView stays
 * transparent; the load-finish callback syncs the header spacer and only then reveals the page.
 * submitPages diffs the list, then walks the created holders to update header progress and to
 * patch images into already loaded documents by script, falling back to a full rebind. The
 * holder's bound key acts as a generation token that every asynchronous step rechecks before
 * touching views.
 */
package de.teltedex.caldavmail.ui

import android.util.Log
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The pager is read through a lambda at bind time; action receives the page id and the action
 * string raised by the header or the document.
 */
internal class HtmlPagerAdapter(
    private val pager: () -> ViewPager2,
    private val action: (String, String) -> Unit
) : RecyclerView.Adapter<HtmlPagerAdapter.Holder>() {
    /**
     * Replaced only by submitPages, before the diff is dispatched.
     */
    private var pages = emptyList<PlatformHtmlMessagePage>()
    /**
     * Main.immediate runs the resumed parts inline when already on the main thread; SupervisorJob
     * keeps one failed load from cancelling the other holders' jobs.
     */
    private val renderScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Every holder created here until it is recycled or the adapter is detached; submitPages,
     * resetPageScroll and disposal find bound holders through this set.
     */
    private val ownedHolders = mutableSetOf<Holder>()
    /**
     * Set by the owner and used to turn pixels into CSS/dp units; every division clamps it to at
     * least 0.1.
     */
    var density = 1f
    /**
     * Part of the bind key, so any change rebinds; rendering clamps it to 80..150, e.g. 200
     * renders as 150.
     */
    var textScalePercent = 100

    init {
        setHasStableIds(true)
    }

    override fun getItemCount() = pages.size
    /**
     * Stable ids come from the page id, so an item keeps its holder when pages move.
     */
    override fun getItemId(position: Int) = stablePagerPageId(pages[position].id)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val container = FrameLayout(context).apply {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the header is added after the web
            // container so it draws on top.
            layoutParams = RecyclerView.LayoutParams(-1, -1)
        }
        val webContainer = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(-1, -1)
        }
        val headerView = NativeReaderHeaderView(context).apply {
            layoutParams = FrameLayout.LayoutParams(-1, -2, android.view.Gravity.TOP)
            elevation = 1f * resources.displayMetrics.density
        }
        val webView: WebView = createHtmlWebView(context).apply {
            // Framework view-state saving is off for the WebView, so the adapter alone decides
            // what it shows.
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            settings.loadsImagesAutomatically = true
            @Suppress("DEPRECATION")
            setPictureListener(null)
            // Kept invisible until revealWebViewAfterStableScale runs after a finished load.
            alpha = 0f
            webContainer.addView(this, FrameLayout.LayoutParams(-1, -1))
        }
        container.addView(webContainer)
        container.addView(headerView)
        val holder = Holder(container, webContainer, headerView, webView)
        ownedHolders.add(holder)
        // Only a visible page reacts to header height changes; a hidden page gets its spacer from
        // onPageFinished instead.
        headerView.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            val height = bottom - top
            if (height != oldBottom - oldTop && webView.alpha != 0f) {
                val renderState = webView.tag as? HtmlRenderState ?: return@addOnLayoutChangeListener
                // Captured now so the spacer update is dropped if the holder is rebound or the
                // header height changes again before it applies.
                val expectedContentKey = holder.boundContentKey
                // The header slides up with the content but never past its own height: scrollY 40
                // with height 120 gives -40, scrollY 300 gives -120.
                headerView.translationY = -minOf(webView.scrollY, height).toFloat()
                synchronizeReaderHeaderSpacer(
                    webView = webView,
                    height = height,
                    density = density,
                    renderState = renderState,
                    shouldApplyVersion = {
                        holder.boundContentKey == expectedContentKey && headerView.height == height
                    },
                    afterApplied = {}
                )
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val page = pages[position]
        // Everything that changes the rendered document; an unchanged key skips the rebind.
        val bindKey = listOf(page.contentKey, page.reloadKey, page.allowExternalImages, textScalePercent, page.readerHeader.hashCode()).joinToString(":")
        // A rebind from the diff with the same page and key keeps the loaded document.
        if (holder.boundPageId == page.id && holder.boundContentKey == bindKey) return
        val oldKey = holder.boundContentKey
        holder.boundPageId = page.id
        Log.d(
            "MOrgaHtmlPager",
            "bind pageHash=${page.id.hashCode()} position=$position reloadHash=${page.reloadKey.hashCode()} oldHash=${oldKey?.hashCode()} newHash=${bindKey.hashCode()}"
        )
        holder.boundContentKey = bindKey
        holder.imageOwner = page.imageUpdateKey
        // Clearing the tag makes image patches fail their HtmlRenderState check while the new
        // document loads.
        holder.imageJob?.cancel()
        holder.loadJob?.cancel()
        holder.webView.tag = null
        holder.webView.stopLoading()
        holder.webView.settings.javaScriptEnabled = false
        // The header is bound and measured first so its height in dp can be written into the
        // document.
        val readerHeightDp = bindNativeHeader(holder, page.readerHeader)
        holder.webView.alpha = 0f
        holder.loadJob = renderScope.launch {
            // Preparation runs off the main thread; the content version is the prepared HTML's
            // hash.
            val (prepared, contentVersion, safeTextScale) = withContext(Dispatchers.Default) {
                // A document the preparation fails on is shown as the message's own HTML, as the
                // single reader did: the WebView runs no scripts and answers inline images only.
                val html = runCatching { PreparedHtmlDocuments.prepare(page.buildHtml(), page.allowExternalImages, true) }
                    .getOrElse { page.buildHtml() }
                Triple(html, html.hashCode(), textScalePercent.coerceIn(80, 150))
            }
            // The holder may have been rebound or recycled while the work ran on the background
            // dispatcher.
            if (holder.boundContentKey != bindKey) return@launch
            // Remembered so updateVisibleImages patches only a document with the same image
            // layout.
            holder.imageShape = mailImagePatchShape(prepared)
            // Screen pixels to CSS pixels, e.g. 1080 px at density 2.75 gives about 392.7.
            val documentCssWidth = holder.container.context.resources.displayMetrics.widthPixels / density.coerceAtLeast(.1f)
            val compatibilityHtml = prepared.withStaticReaderHeaderMetrics(
                documentCssWidth,
                safeTextScale,
                readerHeightDp
            )
            if (holder.boundContentKey != bindKey) return@launch
            val webView = holder.webView
            val renderState = HtmlRenderState(
                documentHash = contentVersion,
                density = density
            ).apply {
                onHeightChanged = null
                onAction = { action(page.id, it) }
                onNavigateMessage = null
                // Each new document starts at the top with nothing focused.
                onPageCommitted = {
                    webView.clearFocus()
                    if (webView.scrollY != 0) webView.scrollTo(0, 0)
                }
                // Spacer sync, then reveal, each guarded by the same bind key so a stale load
                // never shows.
                onPageFinished = {
                    webView.clearFocus()
                    if (webView.scrollY != 0) webView.scrollTo(0, 0)
                    val stateAtFinish = this
                    synchronizeReaderHeaderSpacer(
                        webView = webView,
                        height = holder.headerView.height,
                        density = density,
                        renderState = stateAtFinish,
                        shouldApplyVersion = { holder.boundContentKey == bindKey },
                        afterApplied = {
                            revealWebViewAfterStableScale(
                                webView = webView,
                                renderState = stateAtFinish,
                                shouldReveal = { holder.boundContentKey == bindKey },
                                afterReveal = { scale ->
                                    Log.d(
                                        "MOrgaHtmlPager",
                                        "finished pageHash=${page.id.hashCode()} size=${webView.width}x${webView.height} scale=$scale progress=${webView.progress}"
                                    )
                                }
                            )
                        }
                    )
                }
            }
            // The tag is how other code finds this page's render state and tells a loaded document
            // from a reloading one.
            webView.tag = renderState
            // Text scale is already applied inside the document, so WebView zoom stays neutral.
            webView.settings.textZoom = 100
            webView.isVerticalScrollBarEnabled = true
            webView.isNestedScrollingEnabled = true
            webView.scrollTo(0, 0)
            holder.headerView.translationY = 0f
            webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                holder.headerView.translationY = -minOf(scrollY, holder.headerView.height).toFloat()
            }
            configurePagerTouch(webView, pager(), renderState, density)
            // The WebView may have been paused by a detach before this load.
            webView.onResume()
            // Image patches use a base path under this same origin.
            webView.loadDataWithBaseURL(
                "https://mail.invalid/",
                compatibilityHtml,
                "text/html",
                "UTF-8",
                null
            )
        }
    }

    /**
     * Returns the header's height in dp, or null when there is no header. It measures at once
     * because layout has not run yet, using the screen width while the container still has width
     * 0; e.g. 330 px at density 2.75 gives 120 dp.
     */
    private fun bindNativeHeader(holder: Holder, header: PlatformHtmlMessageHeader?): Float? {
        if (header == null) {
            holder.headerView.visibility = android.view.View.GONE
            return null
        }
        holder.headerView.visibility = android.view.View.VISIBLE
        holder.headerView.translationY = 0f
        // The page id is read when the action fires, empty if the holder is unbound by then.
        holder.headerView.bind(header) { action(holder.boundPageId.orEmpty(), it) }
        val width = holder.container.width.takeIf { it > 0 } ?: holder.container.resources.displayMetrics.widthPixels
        holder.headerView.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
        )
        holder.headerView.requestLayout()
        return holder.headerView.measuredHeight / density.coerceAtLeast(.1f)
    }

    /**
     * Listeners and tag are dropped before destroy so late callbacks find no render state; the
     * WebView is removed from its parent before it is destroyed.
     */
    private fun disposePagerWebView(holder: Holder) {
        holder.imageJob?.cancel()
        holder.webView.apply {
            setOnScrollChangeListener(null)
            setOnTouchListener(null)
            tag = null
            onPause()
            stopLoading()
            (parent as? android.view.ViewGroup)?.removeView(this)
            destroy()
        }
    }

    /**
     * Nulling both keys makes every pending bind-key or page-id check fail, so in-flight callbacks
     * do nothing.
     */
    override fun onViewRecycled(holder: Holder) {
        holder.loadJob?.cancel()
        holder.loadJob = null
        holder.boundContentKey = null
        holder.boundPageId = null
        holder.webView.alpha = 0f
        disposePagerWebView(holder)
        ownedHolders.remove(holder)
        super.onViewRecycled(holder)
    }

    /**
     * Pausing and resuming with window attachment keeps off-screen pages from running timers.
     */
    override fun onViewDetachedFromWindow(holder: Holder) {
        holder.webView.onPause()
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewAttachedToWindow(holder: Holder) {
        holder.webView.onResume()
        super.onViewAttachedToWindow(holder)
    }

    /**
     * Cancelling the scope stops every load and image job; every created holder's WebView is then
     * destroyed.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        renderScope.cancel()
        ownedHolders.forEach {
            it.loadJob?.cancel()
            it.loadJob = null
            disposePagerWebView(it)
        }
        ownedHolders.clear()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Fast path: when every position holds the same instance or equal fields, nothing is diffed or
     * rebound.
     */
    fun submitPages(updated: List<PlatformHtmlMessagePage>) {
        val old = pages
        if (old.size == updated.size && old.indices.all { index ->
                val left = old[index]
                val right = updated[index]
                left === right ||
                        (left.id == right.id &&
                                left.contentKey == right.contentKey &&
                                left.reloadKey == right.reloadKey &&
                                left.placeholder == right.placeholder &&
                                left.allowExternalImages == right.allowExternalImages &&
                                left.readerHeader == right.readerHeader &&
                                left.imageUpdateKey == right.imageUpdateKey &&
                                left.imageUpdateVersion == right.imageUpdateVersion &&
                                left.imageUpdateFinished == right.imageUpdateFinished)
            }
        ) return

        // Items match by id with move detection; keepsRenderedPage decides whether a matched item
        // needs rebinding.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = updated.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                old[oldItemPosition].id == updated[newItemPosition].id

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                old[oldItemPosition].keepsRenderedPage(updated[newItemPosition])
        }, true)
        // The list is swapped before dispatch because the dispatched notifications lead to binds
        // that read pages.
        pages = updated
        diff.dispatchUpdatesTo(this)
        val newPagesById = updated.associateBy { it.id }
        val oldPagesById = old.associateBy { it.id }
        // After the diff, each bound holder present in both lists gets progress and image updates
        // without a rebind.
        ownedHolders.forEach { holder ->
            val pageId = holder.boundPageId ?: return@forEach
            val oldPage = oldPagesById[pageId] ?: return@forEach
            val newPage = newPagesById[pageId] ?: return@forEach
            val newProgress = newPage.readerHeader?.imageActionProgress
            if (
                oldPage.keepsRenderedPage(newPage) &&
                holder.headerView.imageActionProgress != newProgress
            ) {
                holder.headerView.showImageActionProgress(newProgress)
            }
            val updateKey = newPage.imageUpdateKey ?: return@forEach
            // A holder with no owner claims the first image update key it sees at version 0.
            if (holder.imageOwner == null && newPage.imageUpdateVersion == 0) {
                holder.imageOwner = updateKey
            }
            // Nothing to patch unless the version or the finished flag changed.
            if (
                newPage.imageUpdateVersion == oldPage.imageUpdateVersion &&
                newPage.imageUpdateFinished == oldPage.imageUpdateFinished
            ) return@forEach
            updateVisibleImages(holder, newPage)
        }
    }

    /**
     * True only while the holder still shows this page and the current list carries the same image
     * update key and version, so a newer submission makes older jobs stale.
     */
    private fun isCurrentImageUpdate(
        holder: Holder,
        page: PlatformHtmlMessagePage
    ): Boolean {
        if (holder.boundPageId != page.id) return false
        val current = pages.firstOrNull { it.id == page.id } ?: return false
        return current.imageUpdateKey == page.imageUpdateKey &&
                current.imageUpdateVersion == page.imageUpdateVersion
    }

    /**
     * Patches images into the loaded document by script when the owner and shape match. If the
     * patch fails and the update is finished, it forces a full rebind instead.
     */
    private fun updateVisibleImages(
        holder: Holder,
        page: PlatformHtmlMessagePage
    ) {
        holder.imageJob?.cancel()
        holder.imageJob = renderScope.launch {
            val prepared = withContext(Dispatchers.Default) {
                safeEmailHtmlDocument(
                    html = EmbeddedImageResources.prepare(page.buildHtml()),
                    allowExternalImages = page.allowExternalImages,
                    scalableWideLayout = true,
                    mobileReader = true
                )
            }
            if (!isCurrentImageUpdate(holder, page)) return@launch
            var applied = false
            // Images are patched in place only when the loaded document has the same shape.
            if (
                holder.imageOwner == page.imageUpdateKey &&
                holder.imageShape == mailImagePatchShape(prepared)
            ) {
                val base = "https://mail.invalid/_morga_image/"
                val script = mailImagePatchScript(prepared, base)
                // The page may still be loading, so the patch is retried a few times.
                repeat(4) { attempt ->
                    if (!applied && isCurrentImageUpdate(holder, page) && holder.webView.tag is HtmlRenderState) {
                        applied = suspendCancellableCoroutine { continuation ->
                            holder.webView.settings.javaScriptEnabled = true
                            holder.webView.evaluateJavascript(
                                script,
                                ValueCallback { result ->
                                    if (isCurrentImageUpdate(holder, page)) {
                                        holder.webView.settings.javaScriptEnabled = false
                                    }
                                    // The coroutine may already be cancelled when the WebView
                                    // answers.
                                    if (continuation.isActive) {
                                        continuation.resume(
                                            isCurrentImageUpdate(holder, page) && result == "true"
                                        )
                                    }
                                }
                            )
                        }
                    }
                    if (!applied) delay(80)
                }
            }
            if (!isCurrentImageUpdate(holder, page)) return@launch
            if (applied) {
                page.readerHeader?.let {
                    holder.headerView.bind(it) { pageAction ->
                        action(page.id, pageAction)
                    }
                }
                // The patched key becomes the owner so later versions of the same key can patch
                // too.
                holder.imageOwner = page.imageUpdateKey
            } else if (page.imageUpdateFinished) {
                // Clearing the key defeats the early return in onBindViewHolder, forcing a full
                // reload.
                holder.boundContentKey = null
                // NO_POSITION means the holder is no longer bound to an adapter position, so no
                // rebind is attempted.
                val position = holder.bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onBindViewHolder(holder, position)
                }
            }
        }
    }

    /**
     * Null for an out-of-range position.
     */
    fun pageAt(position: Int) = pages.getOrNull(position)

    /**
     * -1 when no page has this id.
     */
    fun pageIndex(id: String) = pages.indexOfFirst { it.id == id }

    fun resetPageScroll(pageId: String) {
        // Acts on the first holder bound to the id; nothing happens if none is bound.
        ownedHolders.firstOrNull { it.boundPageId == pageId }?.apply {
            headerView.translationY = 0f
            webView.clearFocus()
            if (webView.scrollY != 0) webView.scrollTo(0, 0)
        }
    }

    class Holder(
        val container: FrameLayout,
        val webContainer: FrameLayout,
        val headerView: NativeReaderHeaderView,
        val webView: WebView
    ) : RecyclerView.ViewHolder(container) {
        /**
         * Generation token: each asynchronous step compares it with the key it started with.
         */
        var boundContentKey: String? = null
        var boundPageId: String? = null
        var loadJob: Job? = null
        var imageJob: Job? = null
        /**
         * Shape of the loaded document's images and the image update key it belongs to; both gate
         * in-place patching.
         */
        var imageShape: String? = null
        var imageOwner: String? = null
    }
}
