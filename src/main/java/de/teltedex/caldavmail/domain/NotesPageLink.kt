package de.teltedex.caldavmail.domain

private const val NotePageLinkPrefix = "morga://notes/"
private val NotePageLinkId = Regex("[A-Za-z0-9_-]{1,191}")

internal fun notePageLink(page: NoteDocument): String? =
    if (page.type == "notes.page" && NotePageLinkId.matches(page.id)) {
        "$NotePageLinkPrefix${page.id}"
    } else {
        null
    }

internal fun notePageIdFromLink(value: String): String? {
    val trimmed = value.trim()
    // The prefix match ignores case, but the id is kept as written.
    if (!trimmed.startsWith(NotePageLinkPrefix, ignoreCase = true)) return null
    val pageId = trimmed.substring(NotePageLinkPrefix.length)
    return pageId.takeIf(NotePageLinkId::matches)
}
