/*
 * Hosts a note inside a Compose layout as a WebView page, in one of two modes: an editable
 * rich-text editor, or a read-only reader when an edit-request callback is given. Kotlin pushes
 * content and the enabled flag into the page with JavaScript. The page calls back through a
 * JavaScript interface to report edits, ask for image inserts, request editing and open links.
 * Shared NotesWebViewState records what the page last received, so recompositions send only
 * changes. Two small helpers also live here: one formats note timestamps, and one keeps system
 * gestures away from a drawer grip.
 */
package de.teltedex.caldavmail.ui

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns without composing anything until the editor assets have loaded. Each change of note id,
 * language, mode or indents throws away the WebView and builds a new one. Callbacks from the page
 * run in a coroutine scope that outlives any single WebView, so each callback checks that its
 * editor is still active and still showing the same note.
 */
@Composable
fun NotesTextEditor(
    note: NoteDocument,
    enabled: Boolean,
    onChange: (List<NoteElement>) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
    onEditRequest: (() -> Unit)? = null,
    clipboardSource: NotesClipboardSource? = null,
    indents: NotesIndents = NotesIndents(),
    onReaderSwipe: ((Int) -> Unit)? = null
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // The rememberUpdatedState wrappers let callbacks captured once in the WebView factory read
    // the newest props and lambdas, not the ones from creation time.
    val latestNote by rememberUpdatedState(note)
    // Reader mode is chosen by the presence of onEditRequest; in reader mode the page is never
    // writable, even when enabled is true.
    val isReader = onEditRequest != null
    val editable = enabled && !isReader
    val latestEditable by rememberUpdatedState(editable)
    val latestEnabled by rememberUpdatedState(enabled)
    val latestEditRequest by rememberUpdatedState(onEditRequest)
    val latestReaderSwipe by rememberUpdatedState(onReaderSwipe)
    val latestOnChange by rememberUpdatedState(onChange)
    val latestOnError by rememberUpdatedState(onError)
    val language = LocalMorgaI18n.current.language.code
    val clipboardEmpty = tr("notes.clipboard_image_empty")
    // Editor assets are loaded once, off the main thread.
    var editorAssets by remember { mutableStateOf<Map<String, String>?>(null) }
    LaunchedEffect(Unit) {
        editorAssets = withContext(Dispatchers.IO) { loadNotesEditorAssets(context) }
    }
    // On the first composition this is null, so the function returns early. The LaunchedEffect
    // then sets the state, and the next recomposition continues past this line.
    val assets = editorAssets ?: return
    // Leaving this key block disposes everything remembered inside it, which runs the cleanup
    // below and calls the factory again for the new key.
    key(note.id, language, isReader, indents) {
        var webViewRef by remember { mutableStateOf<WebView?>(null) }
        // Seeded with the creation-time elements so the first update() does
        // not reload the same content.
        val state = remember { NotesWebViewState(note.elements) }
        // Identity of this editor; bridge callbacks are matched against it.
        val editorId = note.id
        // The coroutine scope lives outside the key block, so launched callbacks can still run
        // after the WebView is destroyed; this flag is how they notice.
        var active by remember { mutableStateOf(true) }
        // Allows one image insert at a time; a request that arrives while another is in flight is
        // dropped, not queued.
        var imageRequestPending by remember { mutableStateOf(false) }
        // Keyed on webViewRef, so this first runs with a null view and runs again once the factory
        // has stored the WebView and triggered a recomposition.
        DisposableEffect(webViewRef, clipboardSource) {
            val webView = webViewRef
            // checkNotNull turns a null HTML result into an IllegalStateException for the
            // clipboard caller.
            clipboardSource?.exportHtml = if (webView != null) {
                { label -> checkNotNull(evaluateClipboardHtml(webView, label)) }
            } else {
                null
            }
            if (!isReader) {
                // Reader mode installs no snapshot hook, but onDispose still clears it.
                clipboardSource?.snapshotElements = {
                    val current = latestNote
                    if (webView != null && active && state.ready && current.id == editorId) {
                        webView.evaluateNotesEditorElementsSync() ?: state.elements
                    } else {
                        current.elements
                    }
                }
            }
            // Clearing the hooks stops clipboardSource from calling into a WebView that is about
            // to be destroyed or replaced.
            onDispose {
                clipboardSource?.exportHtml = null
                clipboardSource?.snapshotElements = null
            }
        }
        // Runs once per key, so leaving the key block disables all pending callbacks for this
        // WebView and destroys it.
        DisposableEffect(Unit) {
            onDispose {
                active = false
                webViewRef?.let { view ->
                    view.removeJavascriptInterface("NotesBridge")
                    view.destroy()
                }
                webViewRef = null
            }
        }
        AndroidView(
            factory = { ctx ->
                val editorWebView = if (isReader) {
                    // The lambda returns the swipe handler only while enabled and active, and null
                    // otherwise.
                    NotesReaderWebView(ctx) {
                        latestReaderSwipe.takeIf { latestEnabled && active }
                    }
                } else {
                    WebView(ctx)
                }
                webViewRef = editorWebView
                editorWebView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                if (!isReader) {
                    // Strip the IME inset; system bars and display cutouts are kept.
                    ViewCompat.setOnApplyWindowInsetsListener(editorWebView) { view, insets ->
                        val values = Insets.NONE
                        // Only the IME inset type is replaced with Insets.NONE before the insets
                        // are dispatched on.
                        val typeId = WindowInsetsCompat.Type.ime()
                        ViewCompat.onApplyWindowInsets(
                            view,
                            WindowInsetsCompat.Builder(insets)
                                .setInsets(typeId, values)
                                .build()
                        )
                    }
                }
                @Suppress("SetJavaScriptEnabled")
                editorWebView.settings.javaScriptEnabled = true
                editorWebView.settings.allowFileAccess = false
                editorWebView.settings.allowContentAccess = false
                editorWebView.settings.domStorageEnabled = false
                // The editor content arrives inline via loadDataWithBaseURL;
                // network loads from the WebView are blocked.
                @Suppress("DEPRECATION")
                editorWebView.settings.blockNetworkLoads = true
                editorWebView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // A page load that finishes after disposal must not touch state or the
                        // destroyed view.
                        if (!active) return
                        val current = latestNote
                        state.ready = true
                        // The HTML was built from the note as it was at creation time. If the
                        // elements changed while the page loaded, the current ones are pushed now;
                        // otherwise only the enabled flag is sent.
                        if (current.id == editorId && current.elements != state.elements) {
                            editorWebView.evaluateJavascript(notesEditorLoad(current, latestEditable), null)
                            state.elements = current.elements
                        } else {
                            editorWebView.evaluateJavascript(
                                "window.morgaRich?.setEnabled($latestEditable);", null
                            )
                        }
                        // Records the flag the page was given, so update can tell when a new
                        // setEnabled call is needed.
                        state.writable = latestEditable
                    }
                }
                editorWebView.addJavascriptInterface(
                    NotesAndroidBridge(
                        { id, payload ->
                            scope.launch {
                                // Change reports are ignored in reader mode, from a page of
                                // another note id, after disposal, or when the caller has moved on
                                // to a different note.
                                if (isReader || id != editorId || !active || latestNote.id != editorId) {
                                    return@launch
                                }
                                try {
                                    val elements = notesParseElements(payload)
                                    // Set before calling onChange, so the recomposition it causes
                                    // finds equal elements in update and does not send the page's
                                    // own edit back to it.
                                    state.elements = elements
                                    latestOnChange(elements)
                                } catch (error: Exception) {
                                    // On a parse error, state.elements and the caller's note are
                                    // left unchanged.
                                    latestOnError(error.message ?: error.toString())
                                }
                            }
                        },
                        { source, index ->
                            if (!isReader) {
                                scope.launch {
                                    // The editable check is against the current props, because the
                                    // page may send a request after the editor has been disabled.
                                    if (!active || !latestEditable || imageRequestPending ||
                                        latestNote.id != editorId
                                    ) {
                                        return@launch
                                    }
                                    imageRequestPending = true
                                    try {
                                        val image = notesImageToInsert(source, clipboardEmpty)
                                        if (image == null) {
                                            latestOnError(clipboardEmpty)
                                        } else if (active) {
                                            editorWebView.evaluateJavascript(
                                                notesImageInsertScript(image, index), null
                                            )
                                        }
                                    } catch (error: Exception) {
                                        latestOnError(error.message ?: clipboardEmpty)
                                    } finally {
                                        // Reset in finally, so a failed insert does not block
                                        // later requests.
                                        imageRequestPending = false
                                    }
                                }
                            }
                        },
                        {
                            scope.launch {
                                // Only forwarded while enabled, and only if a callback is
                                // currently set.
                                if (active && latestEnabled && latestNote.id == editorId) {
                                    latestEditRequest?.invoke()
                                }
                            }
                        },
                        { url ->
                            scope.launch {
                                if (!active || latestNote.id != editorId) return@launch
                                // A disabled reader ignores link taps; the editor opens links
                                // whether or not it is enabled.
                                if (isReader && !latestEnabled) return@launch
                                try {
                                    uriHandler.openUri(url)
                                } catch (error: Exception) {
                                    latestOnError(error.message ?: url)
                                }
                            }
                        }
                    ),
                    "NotesBridge"
                )
                editorWebView.loadDataWithBaseURL(
                    "https://notes.invalid/",
                    notesEditorHtml(note, language, assets, true, true, isReader, indents),
                    "text/html",
                    "UTF-8",
                    null
                )
                editorWebView
            },
            update = { view ->
                if (state.ready) {
                    // Before onPageFinished sets ready, nothing is sent; that callback handles any
                    // change that arrives in the meantime.
                    when {
                        // In editor mode, while disabled, incoming elements are not pushed and
                        // state.elements keeps its old value. Once enabled again, the elements
                        // still differ, so the first branch reloads the page with the content and
                        // the flag together.
                        note.elements != state.elements && (isReader || editable) -> {
                            view.evaluateJavascript(notesEditorLoad(note, editable), null)
                            state.elements = note.elements
                            state.writable = editable
                        }
                        // Only the enabled flag changed, so the flag is toggled in place instead
                        // of reloading the content.
                        editable != state.writable -> {
                            view.evaluateJavascript(
                                "window.morgaRich?.setEnabled($editable);", null
                            )
                            state.writable = editable
                        }
                    }
                }
            },
            modifier = modifier.clipToBounds()
        )
    }
}

/** Formats a timestamp as a short weekday followed by date and time for the given language. */
fun notesTimestamp(epochMillis: Long, language: String): String {
    // Uses the device's default time zone, not one tied to the note.
    val zdt = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault())
    val locale = Locale.forLanguageTag(language)
    // Abbreviated weekday; a trailing period from the locale is stripped.
    val weekday = zdt.format(DateTimeFormatter.ofPattern("EEE", locale)).removeSuffix(".")
    // Only the exact tag "de" gets the German pattern. For "de-AT", german is false, so the
    // US-style "MM/dd/uuuu, h:mm a" pattern is used with the de-AT locale.
    val german = language == "de"
    val date = zdt.format(DateTimeFormatter.ofPattern(
        if (german) "dd.MM.uuuu, H:mm 'Uhr'" else "MM/dd/uuuu, h:mm a",
        locale
    ))
    // German puts the period back after the weekday; English has none.
    return "$weekday${if (german) "." else ""}, $date"
}

/**
 * Returns a modifier that keeps back-swipe and similar system gestures from taking touches in the
 * middle of the drawer grip.
 */
@Composable
fun workspaceDrawerGripModifier(): Modifier {
    // Excludes a vertically centred 120dp band, across the full width, from
    // system gestures.
    val centerHeightPx = with(LocalDensity.current) { 120.dp.toPx() }
    // Keyed on the pixel height, so a density change builds a new exclusion lambda.
    val exclusion = remember(centerHeightPx) {
        { coords: LayoutCoordinates ->
            val height = coords.size.height.toFloat()
            // For example, with 240px for the band and a 300px-tall node, top = (300 - 240) / 2 =
            // 30 and bottom = 270. With a 100px-tall node, top is -70, coerced to 0, and bottom is
            // 240, capped at 100, so the whole height is excluded.
            val top = ((height - centerHeightPx) / 2f).coerceAtLeast(0f)
            val bottom = (top + centerHeightPx).coerceAtMost(height)
            Rect(0f, top, coords.size.width.toFloat(), bottom)
        }
    }
    return Modifier.systemGestureExclusion(exclusion)
}
