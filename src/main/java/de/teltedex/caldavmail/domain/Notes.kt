/*
 * Helpers for a notes collection of notebooks, sections and pages, where each document points to
 * its container through a parent id. Pure functions take a NoteDocument list and order children,
 * collect subtrees, resolve page paths, find due ids and build reminder entries. Other functions
 * group records for upload and retry synchronization. A process-wide flow caches one
 * NotesRepository per scope, and writes to any collection increment notesCollectionChanges.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Document types of the notes collection. */
const val NOTEBOOK_TYPE: String = "notes.book"
const val NOTE_SECTION_TYPE: String = "notes.section"
const val NOTE_PAGE_TYPE: String = "notes.page"

val NOTE_TYPES = setOf(NOTEBOOK_TYPE, NOTE_SECTION_TYPE, NOTE_PAGE_TYPE)

/** Children of [parent] with [type], in the parent's child order, then by title and id. */
fun orderedNoteChildren(
    documents: List<NoteDocument>,
    parent: NoteDocument?,
    type: String,
): List<NoteDocument> {
    if (parent == null) return emptyList()
    // Maps each child id to its index in childOrder. If an id appears twice, the later index wins.
    val positions = parent.childOrder.withIndex().associate { entry -> entry.value to entry.index }
    // Children missing from childOrder sort after all listed ones. Title (ignoring case) and then
    // id break ties, so the result is deterministic. Example: childOrder [b, a] with an unlisted c
    // gives b, a, c.
    return documents
        .filter { document -> document.parent == parent.id && document.type == type }
        .sortedWith(
            compareBy<NoteDocument> { document -> positions[document.id] ?: Int.MAX_VALUE }
                .thenBy { document -> document.title.lowercase() }
                .thenBy { document -> document.id },
        )
}

private const val STARTER_NOTEBOOK_ID: String = "07df703e-051c-43a2-bcb5-5fe61303a79b"
private const val STARTER_SECTION_ID: String = "39e3fb7b-0d61-4e4d-8e7a-ae0ac90e6eb8"

/** Retries [synchronize] with a growing delay while [isActive], until it succeeds or sign-in is required. */
internal suspend fun retryNoteSynchronization(
    isActive: suspend () -> Boolean,
    synchronize: suspend () -> Unit,
    onFailure: (Exception) -> Unit,
    wait: suspend (Long) -> Unit = { delay(it) },
) {
    // The wait grows threefold after each failure and is capped at two minutes: 5 s, 15 s, 45 s,
    // then 120 s (135 s is capped).
    var retryDelay = 5_000L
    while (true) {
        try {
            // Checked before every attempt, including after each wait, so a retry never starts
            // once the caller is inactive.
            if (!isActive()) return
            synchronize()
            return
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation ends the loop instead of being counted as a
            // failure and retried.
            throw e
        } catch (e: Exception) {
            onFailure(e)
            // onFailure has already been told, and the loop then stops without waiting or
            // retrying.
            if (e is CloudSignInRequired) return
            wait(retryDelay)
            retryDelay = minOf(retryDelay * 3, 120_000L)
        }
    }
}

/**
 * Groups records for upload: each new notebook goes together with its first
 * new section; every other record goes alone, in the original order.
 */
internal fun noteUploadGroups(records: List<CollectionRecord>): Sequence<List<CollectionRecord>> {
    // A record counts as new when its revision is 0 and it is not deleted.
    val newBooks = records
        .filter { record -> record.type == NOTEBOOK_TYPE && record.revision == 0L && !record.deleted }
        .associateBy { record -> record.id }
    val firstSections = LinkedHashMap<String, CollectionRecord>()
    for (record in records) {
        if (record.type == NOTE_SECTION_TYPE && record.revision == 0L && !record.deleted) {
            // The parent id is only available inside the payload, so each new section is decoded
            // to read it.
            val parent = NotesCodec.decode(record.type, record.id, record.payload).parent
            // Only the first new section of each new notebook, in record order, is paired. Later
            // sections go alone.
            if (newBooks.containsKey(parent) && !firstSections.containsKey(parent)) {
                firstSections[parent] = record
            }
        }
    }
    // The same pair is stored under both ids, so it is emitted at whichever member appears first
    // in records. The notebook is always first inside the pair.
    val pairsById = LinkedHashMap<String, List<CollectionRecord>>()
    for ((bookId, section) in firstSections) {
        val pair = listOf(newBooks.getValue(bookId), section)
        pairsById[bookId] = pair
        pairsById[section.id] = pair
    }
    return sequence {
        val emitted = mutableSetOf<String>()
        records.forEach { record ->
            if (!emitted.add(record.id)) return@forEach
            val group = pairsById[record.id] ?: listOf(record)
            emitted += group.map { item -> item.id }
            yield(group)
        }
    }
}

/** A notebook or section together with its sections and pages. */
internal fun notesSubtree(
    documents: List<NoteDocument>,
    id: String,
): List<NoteDocument> {
    // An unknown id gives an empty list.
    val root = documents.firstOrNull { document -> document.id == id } ?: return emptyList()
    val sections = if (root.type == NOTEBOOK_TYPE) {
        documents.filter { document -> document.type == NOTE_SECTION_TYPE && document.parent == id }
    } else emptyList()
    // For a page root both sets are empty, so the result holds only the page itself.
    val sectionIds = if (root.type == NOTE_SECTION_TYPE) setOf(id) else sections.map { it.id }.toHashSet()
    val pages = documents.filter { document ->
        document.type == NOTE_PAGE_TYPE && document.parent in sectionIds
    }
    return listOf(root) + sections + pages
}

/**
 * Updated by compare-and-set, so concurrent callers never overwrite each other's cached
 * repositories.
 */
private val notesRepositories = MutableStateFlow<Map<String, NotesRepository>>(emptyMap())

/** Counts changes written to any notes collection. */
val notesCollectionChanges: MutableStateFlow<Long> = MutableStateFlow(0L)

/** Returns the repository cached for [scope], creating it on first use. */
fun defaultNotesRepository(scope: String = "local"): NotesRepository {
    // Scope must be "local" or 1 to 64 letters, digits or hyphens. It becomes part of the store
    // name below.
    require(scope == "local" || Regex("[a-zA-Z0-9-]{1,64}").matches(scope))
    while (true) {
        val current = notesRepositories.value
        current[scope]?.let { return it }
        val storage = platformSecureTextStorage()
        val index = EncryptedCollectionStore(storage, "notes-v1-$scope") {
            notesCollectionChanges.update { it + 1L }
        }
        val next = NotesRepository(scope, NotesImageStore(index, storage), true)
        // If another caller changed the map in the meantime, the loop repeats. It then returns the
        // repository that caller stored and drops the one built here.
        if (notesRepositories.compareAndSet(current, current + (scope to next))) return next
    }
}

/** Ids of due pages plus their sections and notebooks. */
fun notesDueIds(documents: List<NoteDocument>, now: Long): Set<String> {
    val due = documents.filter { it.type == NOTE_PAGE_TYPE && it.due(now) }
        .mapTo(mutableSetOf()) { it.id }
    // The first pass adds the sections of due pages, and the second adds their notebooks. Any
    // deeper nesting would not be reached.
    repeat(2) {
        documents.filter { it.id in due }.forEach { document ->
            if (document.parent.isNotEmpty()) due += document.parent
        }
    }
    return due
}

/**
 * Follows page to section to notebook. Returns null if any link is missing or points to a document
 * of the wrong type.
 */
fun notesPagePath(
    documents: List<NoteDocument>,
    pageId: String,
): NotesPagePath? {
    val page = documents.firstOrNull { document ->
        document.id == pageId && document.type == NOTE_PAGE_TYPE
    } ?: return null
    val section = documents.firstOrNull { document ->
        document.id == page.parent && document.type == NOTE_SECTION_TYPE
    } ?: return null
    val notebook = documents.firstOrNull { document ->
        document.id == section.parent && document.type == NOTEBOOK_TYPE
    } ?: return null
    return NotesPagePath(page, section, notebook)
}

/**
 * Uses map lookups instead of scanning the list for each page. Pages whose chain is broken are
 * dropped.
 */
fun notesPagePaths(documents: List<NoteDocument>): List<NotesPagePath> {
    val notebooks = documents.filter { it.type == NOTEBOOK_TYPE }.associateBy { it.id }
    val sections = documents.filter { it.type == NOTE_SECTION_TYPE }.associateBy { it.id }
    return documents.mapNotNull { page ->
        if (page.type != NOTE_PAGE_TYPE) return@mapNotNull null
        val section = sections[page.parent] ?: return@mapNotNull null
        val notebook = notebooks[section.parent] ?: return@mapNotNull null
        NotesPagePath(page, section, notebook)
    }
}

/** Reminder entries for pages and page elements with an active alarm. */
fun notesReminderEntries(documents: List<NoteDocument>): List<NotesReminderEntry> =
    notesPagePaths(documents).flatMap { path ->
        val pathTitle = "${path.book.title} › ${path.section.title}"
        buildList {
            // The page's own entry uses a null element id in its key.
            if (path.page.activeAlarmReminder > 0L) add(
                NotesReminderEntry(
                    key = NotesReminderKey(path.page.id, null, path.page.activeAlarmReminder),
                    pageTitle = path.page.title,
                    path = pathTitle,
                ),
            )
            // The entry title is the page title followed by the element's trimmed text, or just
            // the page title when that text is blank.
            path.page.elements.forEach { element ->
                if (element.activeAlarmReminder > 0L) add(
                    NotesReminderEntry(
                        key = NotesReminderKey(path.page.id, element.id, element.reminder),
                        pageTitle = element.text.trim().takeIf(String::isNotEmpty)
                            ?.let { text -> "${path.page.title} — $text" }
                            ?: path.page.title,
                        path = pathTitle,
                    ),
                )
            }
        }
    }

suspend fun flushNotes(): Boolean {
    val repositories = notesRepositories.value.values
    // flush() is evaluated before the &&, so every repository is flushed even after one fails. The
    // result is true only if all succeed, and it is also true when no repository is cached.
    return repositories.fold(true) { allFlushed, repository -> repository.flush() && allFlushed }
}
