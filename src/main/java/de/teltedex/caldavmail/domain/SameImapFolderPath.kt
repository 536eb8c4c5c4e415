package de.teltedex.caldavmail.domain

/**
 * IMAP treats the name INBOX in any letter case as the inbox (RFC 3501), also as the first level
 * of a path, so "inbox/Work" and "INBOX/Work" are one folder. Other names compare exactly.
 */
fun String.sameImapFolderPath(other: String): Boolean =
    imapFolderPathWithCanonicalInbox(this) == imapFolderPathWithCanonicalInbox(other)

@JvmName("sameImapFolderPathOf")
fun sameImapFolderPath(first: String, second: String): Boolean = first.sameImapFolderPath(second)

private fun imapFolderPathWithCanonicalInbox(path: String): String {
    if (!path.startsWith("INBOX", ignoreCase = true)) return path
    val rest = path.substring(5)
    return if (rest.isEmpty() || rest[0] == '/' || rest[0] == '.') "INBOX$rest" else path
}
