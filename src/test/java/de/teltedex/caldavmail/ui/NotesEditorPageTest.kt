package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NOTE_PAGE_TYPE
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesImages
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * The notes editor page (Quill, collections.js, notes-rich.js, as notesEditorHtml builds it) in a
 * real engine, Debian's headless chromium: the page opens the stored note, an edit and an inserted
 * image reach NotesBridge.changed as a page the app's codec reads (keeping the line's id), and
 * the image button asks the app for an image.
 */
class NotesEditorPageTest {
    private val png = "data:image/png;base64," +
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

    @Test
    fun editsAndImagesReachTheBridgeAsAPageTheAppReads() {
        val assets = notesEditorAssetNames.associateWith { File("src/main/assets/notes-editor/$it").readText() }
        val note = NoteDocument(id = "p1", type = NOTE_PAGE_TYPE, parent = "s1", title = "Einkauf").withText("Milch")
        // The bridge records its calls; the page's result leaves through the dumped DOM.
        val bridge = "<script>window.NotesBridge={calls:[],changed(i,p){this.calls.push(['changed',i,p])}," +
            "requestImage(s,i){this.calls.push(['image',s,i])}};</script>"
        val drive = """<script>
            morgaRich.quill.insertText(5,' und Brot','user');
            morgaRich.flushChanges();
            ${notesImageInsertScript(png, "0")}
            document.querySelector('.ql-image').click();
            setTimeout(()=>document.body.dataset.calls=btoa(unescape(encodeURIComponent(JSON.stringify(NotesBridge.calls)))),1000);
        </script>"""
        val dir = Files.createTempDirectory("notes-editor").toFile()
        val page = File(dir, "page.html")
        page.writeText(notesEditorHtml(note, "de", assets).replaceFirst("<head>", "<head>$bridge").replace("</body>", "$drive</body>"))
        val chromium = ProcessBuilder(
            "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--user-data-dir=${File(dir, "profile")}",
            "--virtual-time-budget=5000", "--dump-dom", page.toURI().toString(),
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val dom = chromium.inputStream.bufferedReader().readText()
        check(chromium.waitFor(60, TimeUnit.SECONDS))
        dir.deleteRecursively()

        val encoded = Regex("data-calls=\"([^\"]+)\"").find(dom)?.groupValues?.get(1) ?: error("no bridge calls: $dom")
        val calls = Json.parseToJsonElement(String(Base64.getDecoder().decode(encoded))).jsonArray
            .map { call -> call.jsonArray.map { it.jsonPrimitive.content } }
        assertEquals(listOf("changed", "image", "changed"), calls.map { it[0] })
        val typed = notesEditorChange(note, calls[0][1], calls[0][2])
        assertEquals(listOf(note.elements[0].id to "Milch und Brot"), typed.map { it.id to it.text })
        assertEquals("file", calls[1][1])
        val pasted = notesEditorChange(note, calls[2][1], calls[2][2])
        assertEquals(listOf(png), NotesImages.sources(note.copy(elements = pasted)))
        assertEquals(listOf("Milch und Brot"), pasted.map { it.text })
    }
}
