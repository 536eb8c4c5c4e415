/*
 * Builds the HTML page and script snippets for a Quill-based rich text editor hosted in a web
 * view, and checks what the page sends back. notesEditorHtml inlines the asset texts and picks CSS
 * and scripts for one of three modes: mail when note is null, reader, or note editing. Its
 * callbacks report to a NotesBridge object and also keep the latest change in window globals.
 * Every Kotlin string placed into script goes through jsString. After the page loads, the host can
 * swap notes with notesEditorLoad and read the last change with notesEditorSnapshotScript. It
 * checks incoming payloads with notesEditorChange and answers image requests with
 * notesImageToInsert and notesImageInsertScript.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import de.teltedex.caldavmail.domain.NotesCodec
import de.teltedex.caldavmail.domain.clipboardNoteImage
import de.teltedex.caldavmail.domain.defaultCalendarAttachmentPicker
import de.teltedex.caldavmail.domain.validateNoteImage

import kotlinx.serialization.json.JsonPrimitive

/**
 * Asks the editor to flush pending edits first, then returns the encoded note that the onChange
 * callback stored, or null if no change has been recorded yet.
 */
const val notesEditorSnapshotScript =
    "(() => { window.morgaRich?.flushChanges(); return window.morgaPendingNoteChange ?? null; })()"

// Moves the caret with Selection.modify on arrow keys and scrolls it into view.
internal val androidMailCaretScript = """
    (() => {
        const body = document.querySelector('#editor .ql-editor');
        const directions = {ArrowLeft:'left', ArrowRight:'right', ArrowUp:'backward', ArrowDown:'forward'};
        body.addEventListener('keydown', event => {
            if (!Object.hasOwn(directions, event.key) || !body.isContentEditable ||
                event.defaultPrevented || event.isComposing || event.altKey || event.metaKey) return;
            const selection = window.getSelection();
            if (!selection?.modify || !body.contains(selection.anchorNode) ||
                !body.contains(selection.focusNode)) return;

            event.preventDefault();
            const vertical = event.key === 'ArrowUp' || event.key === 'ArrowDown';
            const unit = vertical ? (event.ctrlKey ? 'paragraph' : 'line') : (event.ctrlKey ? 'word' : 'character');
            selection.modify(event.shiftKey ? 'extend' : 'move', directions[event.key], unit);

            // Selection.modify does not reveal the new caret like a native key press.
            const caret = document.createRange();
            caret.setStart(selection.focusNode, selection.focusOffset);
            const line = caret.getClientRects()[0] ?? selection.focusNode.parentElement?.getBoundingClientRect();
            if (!line) return;
            const viewport = body.getBoundingClientRect();
            if (line.bottom > viewport.bottom) body.scrollTop += line.bottom - viewport.bottom;
            else if (line.top < viewport.top) body.scrollTop -= viewport.top - line.top;
        }, true);
    })();
""".trimIndent()

/**
 * These are the keys notesEditorHtml reads with getValue, so a map missing any of them makes that
 * call throw NoSuchElementException.
 */
internal val notesEditorAssetNames = listOf("quill.js", "quill.snow.css", "collections.js", "notes-rich.js")

internal fun isSafeNotesLink(url: String): Boolean =
    url.startsWith("https://", ignoreCase = true) ||
        url.startsWith("http://", ignoreCase = true)

/**
 * Replaces the note in a page that is already loaded, using the same id plus encoded-text form as
 * the note option in notesEditorHtml. The optional chaining turns both calls into no-ops while
 * window.morgaRich is not yet defined.
 */
internal fun notesEditorLoad(note: NoteDocument, enabled: Boolean): String =
    "window.morgaRich?.load(MorgaCollections.note('notes.page',${jsString(note.id)}," +
        "${jsString(NotesCodec.encode(note))}));window.morgaRich?.setEnabled($enabled);"

internal fun jsString(value: String): String =
    JsonPrimitive(value).toString()
        // Prevent formatting data from closing the HTML script element.
        .replace("<", "\\u003c")
        .replace(">", "\\u003e")
        .replace("&", "\\u0026")

/**
 * Returns a complete standalone document. startReadOnly locks the editor and the timestamp button
 * at start. reader makes a note read-only and turns clicks into link opens or edit requests.
 * bottomToolbar and fitToContainer choose the sizing strategy.
 */
internal fun notesEditorHtml(
    note: NoteDocument?,
    language: String,
    assets: Map<String, String>,
    startReadOnly: Boolean = false,
    bottomToolbar: Boolean = false,
    reader: Boolean = false,
    indents: NotesIndents = NotesIndents(),
    mailPlaceholder: String = "",
    androidMailCaretKeys: Boolean = false,
    fitToContainer: Boolean = false
): String {
    // Mail mode has a placeholder, starts read-only, reports plain text and HTML through
    // onMailChange and gets no editorCss indents.
    val mail = note == null
    // Takes the height from the CSS variable set by viewportScript, falling back to 100vh. Flex
    // order puts the text first, then the status line, then the format row, so the toolbar sits at
    // the bottom and scrolls sideways instead of wrapping.
    val mobileAndroidCss = if (bottomToolbar) """
        html,body,#editor{height:var(--morga-editor-viewport-height,100vh)}
        html,body{overflow:hidden}
        #editor{border-radius:0}
        #editor .ql-container{order:0}
        #editor .ql-editor{overscroll-behavior:contain;scroll-padding-bottom:8px}
        #editor .morga-rich-status{order:1}
        #editor .notes-format-row{order:2}
        #editor .morga-rich-toolbar{position:static;flex-wrap:nowrap;overflow-x:auto}
        #editor .morga-rich-toolbar>*{flex-shrink:0}
    """ else ""
    // Fills the parent element at 100% instead of the viewport, overriding the 100vh height in the
    // base styles.
    val containerCss = if (fitToContainer) """
        html,body,#editor{height:100%;width:100%;overflow:hidden}
        #editor{box-sizing:border-box}
        #editor .ql-container{height:auto}
    """ else ""
    // Sizes the editor to the visible viewport; skipped when the editor fits its container.
    val viewportScript = if (bottomToolbar && !fitToContainer) """
        const viewport=window.visualViewport;
        const resizeEditor=()=>{
            const root=document.documentElement;
            const layoutHeight=root.clientHeight || window.innerHeight;
            const visibleHeight=viewport?.scale===1 ? Math.floor(viewport.height) : 0;
            const height=!$reader && visibleHeight>0 ? Math.min(layoutHeight,visibleHeight) : layoutHeight;
            if(height<=0)return;
            const target=height+'px';
            if(root.style.getPropertyValue('--morga-editor-viewport-height')!==target)
                root.style.setProperty('--morga-editor-viewport-height',target);
        };
        viewport?.addEventListener('resize',resizeEditor);
        window.addEventListener('resize',resizeEditor);
        resizeEditor();
        requestAnimationFrame(resizeEditor);
    """ else ""
    // Hides the toolbar and status so the reader shows only the text, with a pointer cursor
    // because a click starts editing.
    val readerCss = if (reader) """
        #editor .ql-editor{cursor:pointer}
        #editor .morga-rich-toolbar,#editor .morga-rich-status{display:none}
    """ else ""
    // Depends on create having already built the toolbar. Mail mode only wraps the toolbar in a
    // format row. Reader mode listens in the capture phase: links open through
    // NotesBridge.openLink only for http or https, and a click with no selected range calls
    // NotesBridge.edit. Edit mode adds a timestamp button whose pointerdown is cancelled, so the
    // editor keeps its caret for insertTimestamp.
    val interactionScript = if (mail) """
        const toolbar=document.querySelector('#editor .morga-rich-toolbar');
        const actions=document.createElement('div');
        actions.className='notes-format-row';
        toolbar.before(actions);
        actions.append(toolbar);
    """ else if (reader) """
        document.getElementById('editor').addEventListener('click',function(event){
          const link=event.target.closest('a[href]');
          if(link){
            event.preventDefault();
            if(link.protocol==='https:'||link.protocol==='http:')NotesBridge.openLink(link.href);
            return;
          }
          if(window.getSelection()?.isCollapsed!==false)NotesBridge.edit();
        },true);
    """ else """
        const toolbar=document.querySelector('#editor .morga-rich-toolbar');
        const actions=document.createElement('div');
        actions.className='notes-format-row';
        toolbar.before(actions);
        const stamp=document.createElement('button');
        stamp.type='button';stamp.className='notes-timestamp';stamp.disabled=$startReadOnly;
        stamp.title=${jsString(if (language == "de") "Datum und Uhrzeit einfügen" else "Insert date and time")};
        stamp.setAttribute('aria-label',stamp.title);
        stamp.innerHTML='<svg aria-hidden="true" width="18" height="18" viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="1.7"><rect x="4" y="5" width="16" height="15" rx="2"/><path d="M4 10h16 M8 3v4 M16 3v4 M10.5 14l1.5-1v5"/></svg>';
        stamp.addEventListener('pointerdown',event=>event.preventDefault());
        stamp.addEventListener('click',()=>window.morgaRich.insertTimestamp());
        actions.append(stamp,toolbar);
    """
    // Changes are also kept in pending globals so they can be read back as a snapshot.
    val editorOptions = if (note == null)
        """
        placeholder:${jsString(mailPlaceholder)},readOnly:true,
        onMailChange:function(text,html){window.morgaPendingMailChange={text,html};NotesBridge.changed(text,html);}
    """
    else """
        note:MorgaCollections.note('notes.page',${jsString(note.id)},${jsString(NotesCodec.encode(note))}),
        imagesEnabled:true,readOnly:${startReadOnly || reader},readerLinks:$reader,
        onChange:function(note){const payload=MorgaCollections.encodeNote(note);window.morgaPendingNoteChange=payload;NotesBridge.changed(note.id,payload);},onImageRequest:function(source,index){NotesBridge.requestImage(source,String(index));}
    """
    // The Content-Security-Policy allows only inline scripts and styles and data: images, and no
    // network access, so inserted images must be data URLs. Each inlined asset has "</script"
    // rewritten case-insensitively to "<\/script" so its text cannot close the element early.
    return """<!doctype html><html lang="$language"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
        <meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data:; connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'">
        <style>${assets.getValue("quill.snow.css")}</style><style>html,body{margin:0;background:#fff}#editor{height:100vh;min-height:0;display:flex;flex-direction:column}#editor .ql-container{flex:1 1 0;min-height:0;overflow:hidden}#editor .ql-editor{min-height:0;height:100%;overflow-y:auto}button,select{touch-action:manipulation}.notes-format-row{display:flex;flex-shrink:0;align-items:center;background:#edf2f7}.notes-format-row .morga-rich-toolbar{flex:1;min-width:0}.notes-timestamp{display:grid;place-items:center;flex:none;width:36px;height:32px;margin:0 4px;border:1px solid #bacbd9;border-radius:5px;background:#fff;color:#102f4c}.notes-timestamp:disabled{opacity:.5}$mobileAndroidCss$readerCss</style>
        <style>$containerCss${if (note == null) "" else editorCss(indents)}</style>
        <script>${assets.getValue("quill.js").replace("</script", "<\\/script", true)}</script><script>${assets.getValue("collections.js").replace("</script", "<\\/script", true)}</script><script>${assets.getValue("notes-rich.js").replace("</script", "<\\/script", true)}</script></head>
        <body><div id="editor"></div><script>
        window.morgaRich=MorgaRichEditor.create(document.getElementById('editor'),{language:${jsString(language)},$editorOptions});
        $interactionScript
        ${if (mail && androidMailCaretKeys) androidMailCaretScript else ""}
        $viewportScript
        </script></body></html>""".trimIndent()
}

/**
 * Checks a change reported through NotesBridge.changed against the note currently open and returns
 * only its elements, so id and parent always stay those of expected.
 */
internal fun notesEditorChange(
    expected: NoteDocument,
    sourceId: String,
    payload: String
): List<NoteElement> {
    // A payload from a page still showing a different note, for example after a switch, throws
    // IllegalArgumentException instead of overwriting the current note.
    require(sourceId == expected.id) { "Veralteter Notiz-Editor." }
    val document = NotesCodec.decode("notes.page", sourceId, payload)
    // A document decoded under a different parent is rejected with IllegalArgumentException as
    // well.
    require(document.parent == expected.parent)
    return document.elements
}

/**
 * Maps the source sent by onImageRequest to a data URL. "clipboard" throws IllegalStateException
 * with clipboardEmpty when there is no image. "file" returns null on cancel, normalises the type
 * so "IMAGE/JPG" becomes "image/jpeg", and runs validateNoteImage before returning. Any other
 * source gives null.
 */
internal suspend fun notesImageToInsert(source: String, clipboardEmpty: String): String? = when (source) {
    "clipboard" -> clipboardNoteImage() ?: error(clipboardEmpty)
    "file" -> defaultCalendarAttachmentPicker()
        .pick(mimeTypes = listOf("image/png", "image/jpeg", "image/gif", "image/webp"))
        ?.let {
            "data:${it.mimeType.lowercase().replace("image/jpg", "image/jpeg")};base64,${it.base64Data}"
                .also(::validateNoteImage)
        }
    else -> null
}

/**
 * The index arrives as text: "3" gives 3, "-2" is raised to 0, and "abc" passes the literal
 * undefined, leaving the position to insertImage.
 */
internal fun notesImageInsertScript(image: String, index: String): String =
    "window.morgaRich?.insertImage(${jsString(image)},${index.toIntOrNull()?.coerceAtLeast(0) ?: "undefined"});"
