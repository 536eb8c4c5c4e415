/*
 * Lists where a processed invitation mail goes: inbox, trash or folder.
 */
package de.teltedex.caldavmail.domain

enum class ProcessedInvitationDestination {
    KEEP_IN_INBOX,
    MOVE_TO_TRASH,
    MOVE_TO_FOLDER,
}
