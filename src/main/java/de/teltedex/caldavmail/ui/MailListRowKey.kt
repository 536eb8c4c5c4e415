package de.teltedex.caldavmail.ui

/**
 * A list row's stable key: UIDs are unique only within one folder, so lists that mix folders
 * (search, unified views) key by folder and UID.
 */
internal fun PreviewMail.mailListRowKey(): String = "${mailboxId.orEmpty()}/$id"
