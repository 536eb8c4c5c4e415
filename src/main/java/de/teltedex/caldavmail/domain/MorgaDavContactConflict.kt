/*
 * Holds one contact conflict in a DAV collection: the local and remote vCards, either of which may
 * be null, their revisions, a reason, and optional discard flags and copy targets.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavContactConflict(
    val collectionId: String,
    val epoch: Long,
    val uri: String,
    val contactId: String,
    val davRevision: Long,
    val privateRevision: Long,
    val localVersion: Long,
    val local: VCardDocument?,
    val remote: VCardDocument?,
    val reason: String,
    val syncRevision: Long = 0,
    val canDiscardDav: Boolean = false,
    val canDiscardLocal: Boolean = false,
    val localCopyTarget: String? = null,
    val davCopyTarget: String? = null,
) {
    // Kontaktinhalte erscheinen nicht in der Textausgabe.
    override fun toString(): String =
        "MorgaDavContactConflict(reason=$reason, [redacted])"
}
