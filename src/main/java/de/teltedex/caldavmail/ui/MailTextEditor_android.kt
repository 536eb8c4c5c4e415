/*
 * Shows a rich mail body editor hosted in a WebView running an HTML editor, with a plain Compose
 * editor as fallback. Editor assets load on the IO dispatcher first; a spinner shows until they
 * arrive, and a null result switches straight to the plain editor. The page reports focus and text
 * through a JavaScript bridge whose callbacks are relayed into coroutines on the composition
 * scope, while changes to enabled are pushed into the page by script. If ready stays false for
 * five seconds, a watchdog swaps in the plain editor. An optional snapshot gets a reader only
 * while the web editor is live.
 */
package de.teltedex.caldavmail.ui

import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MailTextEditor(
    body: MailEditorBody,
    placeholder: String,
    enabled: Boolean,
    onChange: (MailEditorBody) -> Unit,
    modifier: Modifier = Modifier,
    startBeforePrefill: Boolean = false,
    fitToContainer: Boolean = false,
    snapshot: MailEditorSnapshot? = null,
) {
    val context = LocalContext.current
    val language = LocalMorgaI18n.current.language.code
    // The WebView and its client are built once in the factory, so these holders let long-lived
    // callbacks read the latest body, enabled flag and onChange without rebuilding the view.
    val currentBody = rememberUpdatedState(body)
    val currentEnabled = rememberUpdatedState(enabled)
    val currentOnChange = rememberUpdatedState(onChange)
    val scope = rememberCoroutineScope()
    val bringIntoView = remember { BringIntoViewRequester() }
    val editorFocused = remember { mutableStateOf(false) }
    // Bei geoeffneter Tastatur wird der fokussierte Editor in den sichtbaren
    // Bereich geholt.
    val editorModifier =
        if (fitToContainer) {
            // Reading the IME bottom inset in pixels recomposes on every keyboard height change,
            // which restarts the effect below with the new value.
            val keyboardHeight = WindowInsets.ime.getBottom(LocalDensity.current)
            LaunchedEffect(
                editorFocused.value,
                keyboardHeight,
            ) {
                // Scrolls only when both conditions hold: focused with height 0 (keyboard closed)
                // or unfocused with the keyboard open does nothing.
                if (editorFocused.value && keyboardHeight > 0) bringIntoView.bringIntoView()
            }
            modifier.bringIntoViewRequester(bringIntoView)
        } else {
            modifier
        }
    val fallbackModifier =
        if (fitToContainer) {
            // The plain editor tracks focus through Compose, whereas the WebView's focus reaches
            // editorFocused only through the bridge callback.
            editorModifier.onFocusChanged { editorFocused.value = it.hasFocus }
        } else {
            editorModifier
        }
    // A separate flag is needed because a null asset map means both still loading and loading
    // failed.
    val assetsFailed = remember(context) { mutableStateOf(false) }
    val assets by
        produceState<Map<String, String>?>(
            initialValue = null,
            context,
        ) {
            // produceState restarts this block when context changes, so assets and the failure
            // flag are recomputed for the new context.
            value = withContext(Dispatchers.IO) { loadNotesEditorAssets(context) }
            assetsFailed.value = value == null
        }
    if (assetsFailed.value) {
        PlainMailTextEditor(
            body.text,
            placeholder,
            enabled,
            onChange,
            fallbackModifier,
            startBeforePrefill,
        )
        return
    }
    // Returning early while assets are null keeps the rest of the function from composing until
    // the map exists.
    val resolvedAssets = assets ?: run {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    // Language and placeholder are baked into the HTML at load time, so changing either discards
    // all state inside this block, releases the current WebView and builds a new one.
    key(language, placeholder) {
        val ready = remember { mutableStateOf(false) }
        // Holds the enabled value last pushed into the page; it is also handed to the web view
        // client.
        val appliedEnabled = remember { mutableStateOf(false) }
        // Cleared once in onRelease; the client and both bridge handlers receive it.
        val active = remember { mutableStateOf(true) }
        val failed = remember { mutableStateOf(false) }
        val editorView = remember { mutableStateOf<WebView?>(null) }
        // Any key change first runs onDispose, so the snapshot never keeps a reader for a released
        // view; for example, failed turning true unregisters the reader and the new run does not
        // register one.
        DisposableEffect(snapshot, ready.value, failed.value, editorView.value) {
            val view = editorView.value
            if (snapshot != null && ready.value && !failed.value && view != null) {
                snapshot.setRead { view.readMailEditorSnapshot() }
            }
            onDispose { snapshot?.setRead(null) }
        }
        // If ready turns true within 5000 ms, this effect is cancelled and restarted with ready
        // true, which does nothing; nothing in this function sets ready to true.
        LaunchedEffect(ready.value) {
            if (!ready.value) {
                delay(5_000)
                failed.value = true
            }
        }
        // Leaving the AndroidView branch removes it from composition, so its onRelease tears the
        // WebView down.
        if (failed.value) {
            PlainMailTextEditor(
                body.text,
                placeholder,
                enabled,
                onChange,
                fallbackModifier,
                startBeforePrefill,
            )
        } else {
            AndroidView(
                modifier = editorModifier.clipToBounds(),
                factory = { context ->
                    WebView(context).apply {
                        // Stored so the snapshot effect can read the view; onRelease clears it
                        // again.
                        editorView.value = this
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // Lets a tap give the WebView focus so the keyboard can open for it.
                        isFocusableInTouchMode = true
                        // Im Container-Modus darf das Elternteil Wischgesten
                        // im Editor nicht abfangen, solange der Finger liegt.
                        if (fitToContainer) {
                            // Blocks parent interception from finger down until up or cancel, and
                            // returns false so the WebView still handles each event itself.
                            setOnTouchListener { v, event ->
                                when (event.actionMasked) {
                                    MotionEvent.ACTION_DOWN ->
                                        v.parent?.requestDisallowInterceptTouchEvent(true)
                                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                                        v.parent?.requestDisallowInterceptTouchEvent(false)
                                }
                                false
                            }
                        }
                        // Die Tastatur-Insets werden nicht an den Web-Inhalt
                        // weitergereicht; die Tastatur behandelt Compose.
                        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                            val editorInsets = WindowInsetsCompat.Builder(insets)
                                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                                .build()
                            // The IME inset is zeroed before dispatch, leaving the other inset
                            // types unchanged for the view.
                            ViewCompat.onApplyWindowInsets(v, editorInsets)
                        }
                        // The editor page runs on script, while file and content access stay off.
                        settings.javaScriptEnabled = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        // Der Editor laedt keine Ressourcen aus dem Netz.
                        settings.blockNetworkLoads = true
                        // Client and bridge share the same state objects as the composition, which
                        // is how page events reach ready, failed and appliedEnabled.
                        webViewClient = MailEditorWebViewClient(
                            startBeforePrefill,
                            fitToContainer,
                            active,
                            ready,
                            currentEnabled,
                            currentBody,
                            scope,
                            failed,
                            appliedEnabled,
                        )
                        // scope.launch moves each bridge callback onto the composition's coroutine
                        // scope rather than running the handlers on the calling thread.
                        addJavascriptInterface(
                            MailAndroidBridge(
                                { focused ->
                                    scope.launch {
                                        onBridgeFocus(
                                            focused,
                                            active,
                                            editorFocused,
                                        )
                                    }
                                },
                                { text, html ->
                                    scope.launch {
                                        onBridgeText(
                                            text,
                                            html,
                                            active,
                                            ready,
                                            currentOnChange,
                                        )
                                    }
                                },
                            ),
                            "NotesBridge",
                        )
                        // The HTML is generated with no note, editable from the start, with the
                        // placeholder and the Android caret key option; the base URL uses the
                        // reserved invalid domain, which never resolves.
                        loadDataWithBaseURL(
                            "https://mail-editor.invalid/",
                            notesEditorHtml(
                                note = null,
                                language,
                                resolvedAssets,
                                startReadOnly = false,
                                mailPlaceholder = placeholder,
                                androidMailCaretKeys = true,
                                fitToContainer = fitToContainer,
                            ),
                            "text/html",
                            "UTF-8",
                            null,
                        )
                    }
                },
                onReset = null,
                onRelease = { view ->
                    editorView.value = null
                    editorFocused.value = false
                    if (active.value) {
                        // By this point the view reference and focus flag have been cleared, which
                        // unregisters any snapshot reader; the active check keeps the bridge
                        // removal and stopLoading to a single run, while destroy runs on every
                        // release.
                        active.value = false
                        view.removeJavascriptInterface("NotesBridge")
                        view.stopLoading()
                    }
                    view.destroy()
                },
                update = { view ->
                    if (ready.value && appliedEnabled.value != enabled) {
                        // update re-runs when ready or enabled changes, so once the page is ready
                        // a differing value is pushed once; with appliedEnabled false and enabled
                        // true, the first ready update sends setEnabled(true), and the optional
                        // chaining skips the call if the page lacks morgaRich.
                        view.evaluateJavascript("window.morgaRich?.setEnabled($enabled);", null)
                        appliedEnabled.value = enabled
                    }
                },
            )
        }
    }
}
