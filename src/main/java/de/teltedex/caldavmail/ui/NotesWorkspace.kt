/*
 * Composes the notes and tasks screen. It shows a header with a breadcrumb and zoom slider, sync
 * and conflict rows, and then either the page editor at zoom 3 or a list of notebooks, sections or
 * filtered pages, along with create, rename and delete dialogs. Navigation and content state live
 * in remembered MutableStates that are passed by reference into helpers such as reloadNotes,
 * showSection, awaitAutosave and createNote, which read and write them directly. Every mutating
 * action goes through the local run wrapper, which clears the error, runs the action on the
 * composition's scope and then reloads. Pending editor changes are awaited with awaitAutosave
 * before the editor is left, before the repository scope changes and whenever the shell saves.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.NOTEBOOK_TYPE
import de.teltedex.caldavmail.domain.NOTE_PAGE_TYPE
import de.teltedex.caldavmail.domain.NOTE_SECTION_TYPE
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.defaultNotesRepository
import de.teltedex.caldavmail.domain.notesCollectionChanges
import de.teltedex.caldavmail.domain.notesDueIds
import de.teltedex.caldavmail.domain.notesPagePath
import de.teltedex.caldavmail.domain.notesSubtree
import de.teltedex.caldavmail.domain.orderedNoteChildren
import de.teltedex.caldavmail.domain.refreshWorkspaceWidget
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The notes and tasks workspace, the content of section TASKS: notebooks (zoom 0), a notebook's
 * sections (1), a section's pages (2) and one page in the editor (3).
 *
 * How the shell calls it: CalDavMailApp shows `NotesWorkspace(openRequest, windowClose)` while
 * its section is [AppSection.TASKS]. [openRequest] is MainActivity's latest WorkspaceOpenRequest;
 * when it names a note page (a tapped reminder), that page opens, switching to the request's
 * notes scope. [windowClose] is one NotesWindowClose the shell keeps for the app's lifetime: the
 * workspace registers its open editor there, and before the shell leaves TASKS (another section,
 * or the activity finishing) it calls `windowClose.save()` and stays in TASKS if that returns
 * false, so no typing is lost.
 */
@Composable
fun NotesWorkspace(
    openRequest: WorkspaceOpenRequest?,
    windowClose: NotesWindowClose,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    // Stays null until the first LaunchedEffect has chosen a scope and created the starter
    // notebook. Actions that need it use ?. or return early until then.
    val repo = remember { mutableStateOf<NotesRepository?>(null) }
    val documents = remember { mutableStateOf<List<NoteDocument>>(emptyList()) }
    val conflicts = remember { mutableStateOf<List<CollectionRecord>>(emptyList()) }
    val bookId = remember { mutableStateOf<String?>(null) }
    val sectionId = remember { mutableStateOf<String?>(null) }
    val pageId = remember { mutableStateOf<String?>(null) }
    // Set to the open page's id on every editor change and cleared when a page is opened from the
    // list, so it tracks whether the open page has been written since it was opened.
    val writingPageId = remember { mutableStateOf<String?>(null) }
    val edit = remember { mutableStateOf<NoteDocument?>(null) }
    // Assigned together with edit whenever a page is opened, found through a request or created.
    val writingBaseline = remember { mutableStateOf<NoteDocument?>(null) }
    val hasLocal = remember { mutableStateOf(false) }
    // While true, the editor and the sync buttons are disabled and change notifications do not
    // trigger a refresh.
    val busy = remember { mutableStateOf(false) }
    // Levels are 0 notebooks, 1 sections, 2 pages and 3 editor. The stored value can exceed what
    // the current selection allows, so every read clamps it against maxZoom.
    val zoom = remember { mutableIntStateOf(0) }
    val pageFilter = remember { mutableStateOf(NotesPageFilter.ALL) }
    val readingOverview = remember { mutableStateOf<NotesViewPreference?>(null) }
    val name = remember { mutableStateOf("") }
    val newPageChecklist = remember { mutableStateOf(false) }
    val deleteId = remember { mutableStateOf<String?>(null) }
    val canSyncNotes = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The type being created, or the note being renamed, while its dialog is open.
    var creating by remember { mutableStateOf<String?>(null) }
    var renaming by remember { mutableStateOf<NoteDocument?>(null) }
    // One clipboard source is shared by the text editor and every awaitAutosave call, so a save
    // sees the editor it belongs to.
    val editor = remember { NotesClipboardSource() }
    val reorder = remember { NotesReorderState(false) }
    val scroll = rememberScrollState()
    // Both texts are resolved while composing, so the coroutine actions below can use them as
    // plain strings.
    val firstSection = tr("notes.first_section")
    val deleteChanged = tr("notes.delete_changed")

    // Reloads all documents into the shared states through reloadNotes, then calls
    // refreshWorkspaceWidget for TASKS.
    suspend fun refresh() {
        reloadNotes(repo, documents, bookId, sectionId, pageId, writingPageId, edit, writingBaseline, hasLocal, conflicts)
        refreshWorkspaceWidget(AppSection.TASKS)
    }

    // Every action reloads afterwards; a failure is shown instead of thrown into the composition.
    fun run(action: suspend () -> Unit) {
        // The action runs in the composition's scope, so an action still running is cancelled when
        // the workspace leaves the composition.
        scope.launch {
            try {
                error = null
                action()
                refresh()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally instead of showing up as
                // an error.
                throw cancelled
            } catch (failure: Exception) {
                // Any other exception becomes the error line. The refresh is skipped in that case,
                // because it follows the action inside the same try.
                error = safeUiError(failure)
            }
        }
    }

    // Signed in with "abo", the notes are the user's cloud scope; otherwise they stay on the device.
    LaunchedEffect(Unit) {
        val session = defaultMorgaCloudSessionStore().load()
        canSyncNotes.value = session?.accountPlan == "abo"
        // The scope is "local" when there is no session or the plan is not "abo". The !! holds
        // because canSyncNotes is true only when session was non-null.
        val repository = defaultNotesRepository(if (canSyncNotes.value) session!!.userId else "local")
        // This runs before repo is published, so nothing else uses the repository until the
        // starter notebook step has finished.
        repository.ensureStarterNotebook()
        repo.value = repository
        // Collecting never ends inside this effect. A notification that arrives while busy is set
        // is dropped, so only notifications arriving while busy is false lead to a refresh here.
        notesCollectionChanges.collect { if (!busy.value) refresh() }
    }

    // A request naming a page opens it once the repository of its scope is loaded.
    LaunchedEffect(openRequest?.sequence, repo.value) {
        val target = openRequest?.notePage ?: return@LaunchedEffect
        val current = repo.value ?: return@LaunchedEffect
        // When the scopes differ, the open editor is saved into the old repository and the
        // repository is replaced, then the effect returns. The new repo.value restarts the effect,
        // which then takes the same-scope path.
        if (current.scope != target.scope) {
            awaitAutosave(editor, i18n, repo, writingPageId, busy, edit, documents)
            repo.value = defaultNotesRepository(target.scope)
            return@LaunchedEffect
        }
        // Reloading first makes documents match the repository before the path lookup. If the page
        // is not found, nothing opens.
        refresh()
        val path = notesPagePath(documents.value, target.pageId) ?: return@LaunchedEffect
        showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, path.book.id, path.section.id, path.page.id)
        edit.value = path.page
        writingBaseline.value = path.page
    }

    // The shell saves through windowClose before it leaves TASKS.
    DisposableEffect(windowClose) {
        // The hook reports true whenever awaitAutosave returns. If the save throws, the exception
        // reaches the shell's save call instead.
        windowClose.saveOpenEditor = {
            awaitAutosave(editor, i18n, repo, writingPageId, busy, edit, documents)
            true
        }
        // The hook is cleared on dispose, so the shell no longer reaches this workspace's editor.
        onDispose { windowClose.saveOpenEditor = null }
    }

    val all = documents.value
    // Selections are looked up by id and type in the current documents. A deleted id gives null
    // here and lowers maxZoom.
    val book = all.firstOrNull { it.id == bookId.value && it.type == NOTEBOOK_TYPE }
    val section = all.firstOrNull { it.id == sectionId.value && it.type == NOTE_SECTION_TYPE }
    val page = all.firstOrNull { it.id == pageId.value && it.type == NOTE_PAGE_TYPE }
    // Zooming in stops at the deepest level selected.
    val maxZoom = when {
        page != null -> 3
        section != null -> 2
        book != null -> 1
        else -> 0
    }

    Column(modifier.fillMaxSize()) {
        NotesDueBanner(onOpen = { pageFilter.value = NotesPageFilter.DUE })
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The page title joins the breadcrumb only at zoom 3, as in "Book › Section › Page".
            // With nothing selected, the notes label is shown instead.
            Text(
                listOfNotNull(book?.title, section?.title, page?.title.takeIf { zoom.intValue == 3 })
                    .joinToString(" › ").ifEmpty { tr("nav.notes") },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // The slider always offers at least levels 0 and 1. With nothing selected, choosing 1
            // is clamped back to 0, so notebooks stay listed.
            NotesZoomSlider(
                zoom = zoom.intValue.coerceAtMost(maxOf(maxZoom, 1)),
                maxZoom = maxOf(maxZoom, 1),
                label = tr("notes.zoom"),
                onZoom = { level ->
                    // Leaving the page saves it first.
                    run {
                        // The zoom changes only after the save, inside run, so a failing save
                        // keeps the editor open and shows the error.
                        if (level < 3) awaitAutosave(editor, i18n, repo, writingPageId, busy, edit, documents)
                        zoom.intValue = level.coerceAtMost(maxZoom)
                    }
                },
                modifier = Modifier.weight(1f),
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
        if (canSyncNotes.value) {
            Row(Modifier.padding(horizontal = 8.dp)) {
                TextButton(
                    enabled = !busy.value,
                    onClick = {
                        run {
                            NotesWorkspaceSyncAfterAutosave(defaultMorgaCloudController(), editor, i18n, repo, writingPageId, busy, edit, documents)
                        }
                    },
                ) { Text(tr("notes.sync")) }
                // hasLocal is filled in by reloadNotes. The adopt button appears only when it is
                // set.
                if (hasLocal.value) {
                    TextButton(
                        enabled = !busy.value,
                        onClick = {
                            run {
                                NotesWorkspaceAdoptAndSync(true, defaultMorgaCloudController(), editor, i18n, repo, writingPageId, busy, edit, documents)
                            }
                        },
                    ) { Text(tr("notes.adopt_local")) }
                }
            }
        }
        // One row is shown per conflict reported by reloadNotes. "Keep local" goes through
        // NotesWorkspaceResolveOnce and "take remote" through NotesWorkspaceResolveForced, and
        // both end with a reload through run.
        conflicts.value.forEach { record ->
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("notes.conflict"), modifier = Modifier.weight(1f))
                TextButton(onClick = {
                    run { NotesWorkspaceResolveOnce(record, editor, i18n, repo, writingPageId, busy, edit, documents) }
                }) { Text(tr("notes.keep_local")) }
                TextButton(onClick = {
                    run { NotesWorkspaceResolveForced(record, editor, i18n, repo, writingPageId, busy, edit, documents) }
                }) { Text(tr("notes.take_remote")) }
            }
        }
        val open = edit.value
        // The editor shows only while edit holds the selected page. Otherwise, even zoom 3 falls
        // through to the list at level 2.
        if (zoom.intValue == 3 && page != null && open != null && open.id == page.id) {
            Row(Modifier.padding(horizontal = 8.dp)) {
                TextButton(onClick = { renaming = page }) { Text(tr("notes.rename")) }
            }
            NotesTextEditor(
                note = open,
                enabled = !busy.value,
                onChange = { elements ->
                    val updated = open.copy(elements = elements)
                    edit.value = updated
                    writingPageId.value = updated.id
                    repo.value?.enqueue(updated)
                },
                onError = { error = it },
                modifier = Modifier.weight(1f).fillMaxWidth(),
                clipboardSource = editor,
            )
        } else {
            // The list never goes deeper than pages. Level 1 is reached only when a book is
            // selected and level 2 only when a section is, so parent is non-null at those levels.
            val level = zoom.intValue.coerceAtMost(maxZoom.coerceAtMost(2))
            val now = System.currentTimeMillis()
            val rows = when (level) {
                // Notebooks are sorted by title ignoring case, while sections and pages keep the
                // order orderedNoteChildren gives.
                0 -> all.filter { it.type == NOTEBOOK_TYPE }.sortedBy { it.title.lowercase() }
                1 -> orderedNoteChildren(all, book, NOTE_SECTION_TYPE)
                else -> orderedNoteChildren(all, section, NOTE_PAGE_TYPE).filter { candidate ->
                    when (pageFilter.value) {
                        NotesPageFilter.ALL -> true
                        NotesPageFilter.TASKS -> candidate.hasTask
                        // notesDueIds is computed again for each candidate, against the single
                        // timestamp taken for this composition.
                        NotesPageFilter.DUE -> candidate.id in notesDueIds(all, now)
                    }
                }
            }
            val parent = if (level == 1) book else if (level == 2) section else null
            val ids = rows.map(NoteDocument::id)
            if (level == 2) {
                Row(Modifier.padding(horizontal = 8.dp)) {
                    NotesPageFilter.entries.forEach { filter ->
                        TextButton(onClick = { pageFilter.value = filter }) {
                            // The key is built from the filter name, for example
                            // "notes.filter_due", and the active filter gets a dot marker.
                            Text((if (filter == pageFilter.value) "● " else "") + tr("notes.filter_${filter.name.lowercase()}"))
                        }
                    }
                }
            }
            // Connects the reorder state to the list's scroll state, so dragging can move the
            // scroll position.
            NotesReorderScroll(reorder, scroll)
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).then(reorder.viewportModifier())) {
                rows.forEach { row ->
                    Row(
                        Modifier.fillMaxWidth()
                            .then(reorder.itemModifier(row.id))
                            .notesReorderHighlight(reorder, row.id)
                            .clickable {
                                when (row.type) {
                                    // A notebook row opens its sections, and a section row keeps
                                    // the current book. A page row selects its parent section and
                                    // opens the page in the editor with a fresh baseline and no
                                    // written mark.
                                    NOTEBOOK_TYPE -> showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, row.id, "")
                                    NOTE_SECTION_TYPE -> showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, bookId.value, row.id)
                                    else -> {
                                        showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, bookId.value, row.parent, row.id)
                                        edit.value = row
                                        writingBaseline.value = row
                                        writingPageId.value = null
                                    }
                                }
                            }
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Sections and pages keep their order on the parent; notebooks sort by title.
                        if (parent != null && pageFilter.value == NotesPageFilter.ALL) {
                            // The handle is offered only without a filter, so ids holds every
                            // child and reorderChildren receives the parent's full order.
                            NotesReorderHandle(row.id, ids, reorder) { source, target ->
                                run { repo.value?.reorderChildren(parent.id, source, target, ids) }
                            }
                        }
                        Text(row.title, modifier = Modifier.weight(1f).padding(vertical = 12.dp))
                        TextButton(onClick = { renaming = row }) { Text(tr("notes.rename")) }
                    }
                }
            }
            // Creating at level 0 makes a notebook, at level 1 a section under the book, and at
            // level 2 a page under the section. The name is cleared before the dialog opens.
            TextButton(
                enabled = !busy.value && (level == 0 || parent != null),
                onClick = {
                    name.value = ""
                    creating = when (level) {
                        0 -> NOTEBOOK_TYPE
                        1 -> NOTE_SECTION_TYPE
                        else -> NOTE_PAGE_TYPE
                    }
                },
                modifier = Modifier.padding(8.dp),
            ) { Text(tr("notes.new_${(creating ?: listOf(NOTEBOOK_TYPE, NOTE_SECTION_TYPE, NOTE_PAGE_TYPE)[level]).substringAfter('.')}")) }
        }
    }

    creating?.let { type ->
        NotesNameDialog(
            title = tr("notes.new_${type.substringAfter('.')}"),
            name = name,
            checklist = newPageChecklist.takeIf { type == NOTE_PAGE_TYPE },
            onDismiss = { creating = null },
            onConfirm = {
                creating = null
                run {
                    // For a page, the editor opens afterwards, and the baseline is taken from
                    // whatever edit holds once createNote has returned.
                    createNote(type, firstSection, editor, i18n, repo, writingPageId, busy, edit, documents, name, bookId, sectionId, zoom, pageFilter, readingOverview, pageId, newPageChecklist)
                    if (type == NOTE_PAGE_TYPE) {
                        zoom.intValue = 3
                        writingBaseline.value = edit.value
                    }
                }
            },
        )
    }
    renaming?.let { target ->
        val newName = remember(target.id) { mutableStateOf(target.title) }
        NotesNameDialog(
            title = tr("notes.rename"),
            name = newName,
            checklist = null,
            onDismiss = { renaming = null },
            onConfirm = {
                renaming = null
                run {
                    renameNote(target, newName.value, editor, i18n, repo, writingPageId, busy, edit, documents)
                    // If the renamed note is open, its in-memory copy also gets the trimmed title.
                    // Otherwise the editor's next enqueue would write the old title back.
                    edit.value?.takeIf { it.id == target.id }?.let { edit.value = it.copy(title = newName.value.trim()) }
                }
            },
            onDelete = {
                renaming = null
                // Exactly the subtree shown now; a note added meanwhile makes the deletion refuse.
                val confirmed = notesSubtree(documents.value, target.id).map(NoteDocument::id).toSet()
                run {
                    deleteNote(target, confirmed, editor, i18n, repo, writingPageId, busy, edit, documents, deleteId)
                    // If deleteNote leaves the target id in deleteId, that is taken as a refused
                    // deletion. The id is cleared and the translated notice is shown as the error.
                    if (deleteId.value == target.id) {
                        deleteId.value = null
                        error = deleteChanged
                    }
                }
            },
        )
    }
}

/** The name dialog of creating or renaming a note; a new page can start as a checklist. */
@Composable
private fun NotesNameDialog(
    title: String,
    name: MutableState<String>,
    checklist: MutableState<Boolean>?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // The dialog edits the caller's MutableStates directly, so the text and checklist choice
    // persist until the caller resets them. OK is disabled for a blank name, and the delete button
    // appears only when onDelete is given, as it is for renaming.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, singleLine = true)
                if (checklist != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = checklist.value, onCheckedChange = { checklist.value = it })
                        Text(tr("notes.checklist"))
                    }
                }
                if (onDelete != null) {
                    TextButton(onClick = onDelete) { Text(tr("common.delete"), color = MaterialTheme.colorScheme.error) }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank(), onClick = onConfirm) { Text(tr("common.ok")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("common.cancel")) } },
    )
}
