/*
 * Converts a NoteDocument to and from a flat field list joined by CollectionFields, tagged with a
 * format version from notes-v1 to notes-v7. encode picks the version from the features the note
 * uses, then writes six header fields, one fixed-width block per element, and the trailing fields
 * that version implies. decode reads the tag to recover the same flags, element width and trailing
 * count, and rejects any payload whose size or values do not match. Both directions allow linked
 * features only on notes.page and child order only on non-page notes with no elements or task.
 */
package de.teltedex.caldavmail.domain

object NotesCodec {
    fun encode(note: NoteDocument): String {
        // Zero means no dismissed reminder, and decode rejects negative stamps, so negatives are
        // refused here too.
        require(note.dismissedReminder >= 0L && note.elements.all { it.dismissedReminder >= 0L })
        val dismissed = note.dismissedReminder > 0L ||
            note.elements.any { it.dismissedReminder > 0L }
        // The flags nest: dismissed implies elementTasks, which implies linked, which implies
        // rich, so each higher version keeps every lower version's element columns.
        val elementTasks = dismissed || note.elements.any { it.isTask }
        val linked = elementTasks ||
            note.reminderAccount.isNotEmpty() ||
            note.elements.any { it.reminderAccount.isNotEmpty() }
        require(!linked || (note.type == "notes.page" && note.childOrder.isEmpty()))
        val rich = linked || note.task != null || note.elements.any { it.richText.isNotEmpty() }
        // The format version is chosen from the features the note actually uses.
        val version = when {
            // Child order is checked first; the linked check above and the check after the
            // elements keep v4 from ever carrying linked, task or element data.
            note.childOrder.isNotEmpty() -> "notes-v4"
            dismissed -> "notes-v7"
            elementTasks -> "notes-v6"
            linked -> "notes-v5"
            note.task != null -> "notes-v3"
            rich -> "notes-v2"
            else -> "notes-v1"
        }
        val fields = mutableListOf(
            version, note.parent, note.title, if (note.checklist) "1" else "0",
            note.reminder.toString(), note.elements.size.toString(),
        )
        // Block width is four base columns plus one per enabled flag: 4 for v1 and v4, 5 for v2
        // and v3, 6 for v5, 7 for v6, 8 for v7.
        note.elements.forEach {
            fields += listOf(it.id, it.text, if (it.checked) "1" else "0", it.reminder.toString())
            if (rich) fields += it.richText
            if (linked) fields += it.reminderAccount
            if (elementTasks) fields += if (it.isTask) "1" else "0"
            if (dismissed) fields += it.dismissedReminder.toString()
        }
        // Linked versions always write the task slot, empty when null, so decode finds the task at
        // elementEnd and the account at elementEnd + 1.
        if (linked) {
            fields += note.task?.name ?: ""
            fields += note.reminderAccount
            if (dismissed) fields += note.dismissedReminder.toString()
        } else {
            note.task?.let { fields += it.name }
        }
        // The list is written as a count followed by the ids, which decode compares against the
        // exact field total.
        if (note.childOrder.isNotEmpty()) {
            require(note.type != "notes.page" && note.task == null && note.elements.isEmpty())
            fields += note.childOrder.size.toString()
            fields += note.childOrder
        }
        return CollectionFields.encode(*fields.toTypedArray())
    }

    fun decode(
        type: String,
        id: String,
        payload: String,
        allowImageReferences: Boolean = false,
    ): NoteDocument {
        require(type in NOTE_TYPES)
        val fields = CollectionFields.decode(payload)
        require(fields.size >= 6 && fields[0] in setOf(
            "notes-v1", "notes-v2", "notes-v3", "notes-v4", "notes-v5", "notes-v6", "notes-v7",
        ))
        val dismissed = fields[0] == "notes-v7"
        val elementTasks = dismissed || fields[0] == "notes-v6"
        val linked = elementTasks || fields[0] == "notes-v5"
        val task = fields[0] == "notes-v3"
        val explicitOrder = fields[0] == "notes-v4"
        // A non-numeric count makes toInt throw before the range check.
        val elementCount = fields[5].toInt()
        require(elementCount in 0..10_000)
        val elementWidth = when (fields[0]) {
            "notes-v1", "notes-v4" -> 4
            "notes-v5" -> 6
            "notes-v6" -> 7
            "notes-v7" -> 8
            else -> 5
        }
        // For notes-v6 with two elements, elementEnd is 6 + 2 * 7 = 20, and the payload must hold
        // 22 fields.
        val elementEnd = 6 + elementCount * elementWidth
        val childOrder = if (explicitOrder) {
            require(type != "notes.page" && elementCount == 0)
            val count = fields.getOrNull(elementEnd)?.toIntOrNull()
            // The count must match the remaining fields exactly, so extra or missing ids are
            // rejected.
            require(count != null && count in 1..10_000 && fields.size == elementEnd + 1 + count)
            fields.subList(elementEnd + 1, fields.size).also {
                require(it.all(String::isNotBlank) && it.toSet().size == it.size)
            }
        } else {
            // Trailing sizes mirror encode: dismissed stamp, account and task slot for v7, account
            // and task for v5 and v6, task alone for v3.
            require(fields.size == elementEnd + when {
                dismissed -> 3
                linked -> 2
                task -> 1
                else -> 0
            })
            emptyList()
        }
        val elements = (0 until elementCount).map { index ->
            val base = 6 + index * elementWidth
            NoteElement(
                id = fields[base],
                text = fields[base + 1],
                checked = parseFlag(fields[base + 2]),
                reminder = parseStamp(fields[base + 3]),
                richText = if (elementWidth >= 5) fields[base + 4] else "",
                reminderAccount = if (linked) validateAccount(fields[base + 5]) else "",
                isTask = elementTasks && parseFlag(fields[base + 6]),
                dismissedReminder = if (dismissed) parseStamp(fields[base + 7]) else 0L,
            ).also { NotesRichText.validate(it.richText, it.text, allowImageReferences) }
        }
        require(elements.all { it.id.isNotBlank() } &&
            elements.map(NoteElement::id).distinct().size == elements.size)
        require(fields[2].isNotBlank() && fields[2].length <= 1000)
        require(type == "notes.page" || elementCount == 0)
        // Only a notes.book may have an empty parent, and it must have one.
        require((type == "notes.book") == (fields[1].isEmpty()))
        require((!task && !linked) || type == "notes.page")
        val taskValue = if (task || linked) {
            // An empty slot means no task; an unknown name makes valueOf throw.
            fields[elementEnd].takeIf { it.isNotEmpty() }?.let { NoteTask.valueOf(it) }
        } else {
            null
        }
        // v3 exists only to carry a task, so an empty task field there is invalid.
        require(!task || taskValue != null)
        val document = NoteDocument(
            id = id,
            type = type,
            parent = fields[1],
            title = fields[2],
            checklist = parseFlag(fields[3]),
            reminder = parseStamp(fields[4]),
            elements = elements,
            baseline = payload,
            task = taskValue,
            childOrder = childOrder,
            reminderAccount = if (linked) validateAccount(fields[elementEnd + 1]) else "",
            dismissedReminder = if (dismissed) parseStamp(fields[elementEnd + 2]) else 0L,
        )
        NotesImages.validate(document, allowImageReferences)
        return document
    }

    private fun parseFlag(value: String): Boolean {
        require(value == "0" || value == "1")
        return value == "1"
    }
    /**
     * A non-numeric value throws from toLong; a negative one fails the require.
     */
    private fun parseStamp(value: String): Long = value.toLong().also { require(it >= 0L) }
    private fun validateAccount(value: String): String {
        require(value.length <= 320 && value.none(Char::isISOControl))
        return value
    }
}
