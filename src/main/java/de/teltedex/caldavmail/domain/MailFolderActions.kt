/*
 * Checks folder requests against an account, builds child folder paths and rewrites stored folder
 * paths after a change. Validation fails through require, throwing IllegalArgumentException with a
 * German message. remapFolderPath holds the path rules; remapFolderPaths and afterFolderChange
 * apply them to lists and mail preferences.
 */
package de.teltedex.caldavmail.domain

fun validateMailFolderRequest(account: AccountDraft, request: MailFolderRequest) {
        // The request must belong to exactly this account.
        require(account.accountKey() == request.accountKey) {
                "Das Mailkonto hat sich geändert."
        }
        if (request.sourceId.isNotEmpty()) validateMailFolderRequestPath(request.sourceId)
        // CREATE needs a valid target; every other action, EMPTY included, needs a valid source.
        validateMailFolderRequestPath(
                if (request.action == MailFolderAction.CREATE) {
                        request.targetId
                } else {
                        request.sourceId
                }
        )
        // INBOX matches in any case. It may still be emptied, and it may serve as a CREATE parent.
        require(
                request.action !in listOf(
                        MailFolderAction.RENAME,
                        MailFolderAction.MOVE,
                        MailFolderAction.DELETE
                ) ||
                        !request.sourceId.equals("INBOX", ignoreCase = true)
        ) {
                "Der Posteingang kann nicht verändert werden."
        }
        if (request.action == MailFolderAction.RENAME || request.action == MailFolderAction.MOVE) {
                validateMailFolderRequestPath(request.targetId)
                require(request.sourceId != request.targetId) {
                        "Quell- und Zielordner sind identisch."
                }
                // With delimiter "/", moving "A" to "A/B" fails. With no delimiter this check is
                // skipped.
                require(
                        request.delimiter.isEmpty() ||
                                !request.targetId.startsWith("${request.sourceId}${request.delimiter}")
                ) {
                        "Ein Ordner kann nicht in einen eigenen Unterordner verschoben werden."
                }
        }
}

/**
 * Rejects blank ids, the local outbox id and any control character.
 */
private fun validateMailFolderRequestPath(id: String) {
        require(
                id.isNotBlank() &&
                        id != "morga-local-outbox" &&
                        id.none { it.code < 32 || it.code == 127 }
        ) {
                "Ungültiger IMAP-Ordner."
        }
}

fun mailFolderChildPath(parentId: String, name: String, delimiter: String): String {
        val clean = name.trim()
        require(
                clean.isNotEmpty() &&
                        clean.none { it.code < 32 || it.code == 127 } &&
                        (delimiter.isEmpty() || delimiter !in clean)
        ) {
                "Bitte einen einzelnen gültigen Ordnernamen eingeben."
        }
        require(parentId != "morga-local-outbox")
        // Subfolders need a delimiter; top-level names do not.
        require(parentId.isEmpty() || delimiter.isNotEmpty()) {
                "Dieses Konto unterstützt keine Unterordner."
        }
        // Parent "Work/", name " Notes ", delimiter "/" gives "Work/Notes", because the name is
        // trimmed and trailing delimiters are cut from the parent.
        return if (parentId.isEmpty()) clean else "${parentId.trimEnd(*delimiter.toCharArray())}$delimiter$clean"
}

/** Maps a folder path through the request; returns null when the folder is deleted. */
fun MailFolderRequest.remapFolderPath(id: String): String? = when {
        action != MailFolderAction.RENAME &&
                action != MailFolderAction.MOVE &&
                action != MailFolderAction.DELETE -> id
        // Source "A", target "B", delimiter "." maps "A.x" to "B.x" but leaves "AB" alone. DELETE
        // returns null for the folder and all its subfolders.
        id == sourceId || (delimiter.isNotEmpty() && id.startsWith("$sourceId$delimiter")) ->
                if (action == MailFolderAction.DELETE) null else targetId + id.removePrefix(sourceId)
        else -> id
}

fun List<String>.remapFolderPaths(request: MailFolderRequest): List<String> =
        mapNotNull(request::remapFolderPath).distinct()

fun MailPreferences.afterFolderChange(request: MailFolderRequest): MailPreferences {
        if (request.action !in listOf(
                        MailFolderAction.RENAME,
                        MailFolderAction.MOVE,
                        MailFolderAction.DELETE
                )
        ) {
                return this
        }
        // If this folder was deleted, MOVE_TO_FOLDER falls back to KEEP_IN_INBOX and the folder
        // becomes empty.
        val processed = request.remapFolderPath(processedInvitationFolder)
        return copy(
                processedInvitationDestination = if (
                        processed == null &&
                        processedInvitationDestination ==
                                ProcessedInvitationDestination.MOVE_TO_FOLDER
                ) {
                        ProcessedInvitationDestination.KEEP_IN_INBOX
                } else {
                        processedInvitationDestination
                },
                processedInvitationFolder = processed.orEmpty(),
                selectedCustomFolderIds = selectedCustomFolderIds.remapFolderPaths(request),
                calendarMailFolders = calendarMailFolders + (
                        request.accountKey to calendarMailFolders[request.accountKey].orEmpty()
                                .remapFolderPaths(request)
                )
        )
}
