/*
 * Holds a mail draft's fields plus its remote copy's location, given by mailbox id, UID and UID
 * validity. Helpers copy or compare that location and tell whether the draft can be rebuilt from
 * local data.
 */
package de.teltedex.caldavmail.domain

data class MailDraft(
    val id: String = newCalendarRecordId(),
    val accountKey: String = "",
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "",
    val remoteMailboxId: String = "",
    val remoteUid: String = "",
    val encodedMime: String = "",
    val bodyHtml: String? = null,
    val inReplyTo: String = "",
    val references: String = "",
    val remoteUidValidity: Long = 0,
    val fromAlias: String = ""
) {
    /**
     * Takes the location from source. encodedMime becomes source's only when this draft's MIME
     * still equals previous's. If previous is null or the MIME was edited since, the local MIME is
     * kept.
     */
    internal fun withRemoteLocation(source: MailDraft, previous: MailDraft? = null): MailDraft = copy(
        remoteMailboxId = source.remoteMailboxId,
        remoteUid = source.remoteUid,
        remoteUidValidity = source.remoteUidValidity,
        encodedMime = if (previous != null && encodedMime == previous.encodedMime) {
            source.encodedMime
        } else {
            encodedMime
        }
    )

    internal fun hasSameRemoteLocation(other: MailDraft): Boolean =
        remoteMailboxId == other.remoteMailboxId &&
            remoteUid == other.remoteUid &&
            remoteUidValidity == other.remoteUidValidity

    /**
     * The && binds first, so this is true with encoded MIME or with no remote mailbox and UID at
     * all.
     */
    internal fun hasCompleteLocalSource(): Boolean =
        encodedMime.isNotBlank() || remoteMailboxId.isBlank() && remoteUid.isBlank()

    /**
     * Only the id is printed, so addresses and body never show up here.
     */
    override fun toString(): String = "MailDraft(id=$id)"
}
