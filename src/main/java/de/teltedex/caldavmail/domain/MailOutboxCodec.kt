/*
 * Serializes a list of outgoing mails into one string of length-prefixed fields and parses it
 * back. encode picks the lowest format version that holds every field actually in use, since each
 * version only adds fields to the one below it, and writes just the fields that version carries.
 * decode reads the version tag first and derives the same nested flags, so both sides agree on
 * which fields follow each record. Both directions run validateReceipt on every item, so a mail
 * that keeps a calendar reply receipt must meet its rules when written and when read.
 */
package de.teltedex.caldavmail.domain

/** Versioned, length-prefixed codec for the mail outbox. */
object MailOutboxCodec {
    /**
     * The flags form a chain: receipts implies fromAliases, which implies trustedEnvelopes, then
     * threading, then rich. For example, if one item has only bodyHtml set, just rich is true, the
     * tag is v3, and each record ends after the prepared flag with the HTML marker.
     */
    fun encode(items: List<OutgoingMail>): String {
        items.forEach(::validateReceipt)
        val receipts = items.any(OutgoingMail::retainCalendarReplyReceipt)
        val fromAliases = receipts || items.any { it.draft.fromAlias.isNotBlank() }
        val trustedEnvelopes = fromAliases || items.any { it.draft.remoteUidValidity > 0L }
        val threading = trustedEnvelopes ||
            items.any { it.draft.inReplyTo.isNotBlank() || it.draft.references.isNotBlank() }
        val rich = threading || items.any { it.draft.bodyHtml != null }
        val result = StringBuilder()
        fun field(value: String) {
            // Each field is written as its character count, a colon, then the raw text, so "abc"
            // becomes "3:abc" and an empty value becomes "0:". Colons inside the value need no
            // escaping, because decode skips by the count.
            result.append(value.length).append(':').append(value)
        }
        field(
            when {
                receipts -> "mail-outbox-v7"
                fromAliases -> "mail-outbox-v6"
                trustedEnvelopes -> "mail-outbox-v5"
                threading -> "mail-outbox-v4"
                rich -> "mail-outbox-v3"
                else -> "mail-outbox-v2"
            }
        )
        field(items.size.toString())
        items.forEach {
            field(it.draft.id)
            field(it.draft.accountKey)
            field(it.state.name)
            field(it.draft.to)
            field(it.draft.cc)
            field(it.draft.bcc)
            field(it.draft.subject)
            field(it.draft.body)
            field(it.draft.remoteMailboxId)
            field(it.draft.remoteUid)
            field(it.draft.encodedMime)
            field(if (it.prepared) "1" else "0")
            // Only formats v3 and up get this part. There a missing HTML body is written as the
            // single marker "0", and a present one as "1" followed by the HTML.
            if (rich) it.draft.bodyHtml?.let {
                field("1")
                field(it)
            } ?: field("0")
            if (threading) {
                field(it.draft.inReplyTo)
                field(it.draft.references)
            }
            if (trustedEnvelopes) field(it.draft.remoteUidValidity.toString())
            if (fromAliases) field(it.draft.fromAlias)
            if (receipts) field(if (it.retainCalendarReplyReceipt) "1" else "0")
        }
        return result.toString()
    }

    fun decode(raw: String): List<OutgoingMail> {
        var index = 0
        // This reads the digits up to the next colon as the length. It rejects a missing colon or
        // a length that runs past the end of the input, then moves index just past the value.
        // Non-numeric digits make toInt throw.
        fun field(): String {
            val colon = raw.indexOf(':', index).also {
                require(it >= index) { "Invalid mail outbox" }
            }
            val length = raw.substring(index, colon).toInt()
            require(length >= 0 && length <= raw.length - colon - 1) { "Invalid mail outbox" }
            index = colon + 1 + length
            return raw.substring(colon + 1, index)
        }
        val version = field().also {
            require(it == "mail-outbox-v7" || it == "mail-outbox-v6" ||
                it == "mail-outbox-v5" || it == "mail-outbox-v4" ||
                it == "mail-outbox-v3" || it == "mail-outbox-v2" ||
                it == "mail-outbox-v1")
        }
        val receipts = version == "mail-outbox-v7"
        val fromAliases = receipts || version == "mail-outbox-v6"
        val trustedEnvelopes = fromAliases || version == "mail-outbox-v5"
        val threading = trustedEnvelopes || version == "mail-outbox-v4"
        val rich = threading || version == "mail-outbox-v3"
        val count = field().toInt()
        // The declared count must lie between 0 and 10,000 before any records are read.
        require(count in 0..10_000)
        val decoded = List(count) {
            val id = field()
            val accountKey = field()
            val state = OutgoingMailState.valueOf(field())
            val draft = MailDraft(
                id = id,
                accountKey = accountKey,
                to = field(),
                cc = field(),
                bcc = field(),
                subject = field(),
                body = field()
            )
            // A v1 record ends after the body field. Its remaining fields are not read.
            if (version == "mail-outbox-v1") {
                OutgoingMail(draft, state)
            } else {
                val transmission = draft.copy(
                    remoteMailboxId = field(), remoteUid = field(), encodedMime = field()
                )
                val prepared = field() == "1"
                // The HTML marker must be exactly "1" or "0", and any other text fails the decode.
                val html = if (rich) when (field()) {
                    "1" -> field()
                    "0" -> null
                    else -> throw IllegalArgumentException("Invalid mail outbox HTML field")
                } else null
                val threaded = if (threading) {
                    transmission.copy(inReplyTo = field(), references = field())
                } else transmission
                val validity = if (trustedEnvelopes) field().toLong() else 0L
                val fromAlias = if (fromAliases) field() else ""
                val retained = if (receipts) when (field()) {
                    "0" -> false
                    "1" -> true
                    else -> error("Invalid mail handoff receipt")
                } else false
                OutgoingMail(
                    threaded.copy(
                        bodyHtml = html,
                        remoteUidValidity = validity,
                        fromAlias = fromAlias
                    ),
                    state,
                    prepared,
                    retained
                ).also(::validateReceipt)
            }
        }
        // The whole input must be consumed, so trailing text fails. Duplicate draft ids are also
        // rejected.
        require(index == raw.length && decoded.map { it.draft.id }.distinct().size == decoded.size)
        return decoded
    }

    private fun validateReceipt(item: OutgoingMail) {
        if (!item.retainCalendarReplyReceipt) return
        require(item.draft.id.startsWith("calendar-reply:") && item.draft.accountKey.isNotBlank() &&
            item.prepared && item.draft.remoteMailboxId == "@calendar" &&
            item.state in setOf(
                OutgoingMailState.QUEUED, OutgoingMailState.SENDING,
                OutgoingMailState.REVIEW, OutgoingMailState.SENT,
                OutgoingMailState.INVALID
            ))
        require(item.draft.encodedMime.isNotBlank() ||
            item.isCalendarReplyReceiptOnly && item == item.calendarReplyReceipt())
    }
}
