/*
 * Builds reply drafts and quoted original messages, and swaps the automatic signature when the
 * account or alias changes in the composer. replyMailDraft picks the recipients from the original
 * headers and calls quotedMail. quotedMail uses quotedMailBody for the plain text and
 * formattedQuote for the HTML. The plain layout is three newlines, then an optional signature and
 * a blank line, then a localized original-message marker line. replaceAutomaticSignature later
 * finds that layout through originalMessageMarkers, so both must change together.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.MailAlias
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailHeaderDetails
import de.teltedex.caldavmail.domain.MorgaLanguage

/**
 * Holds one marker for each MorgaLanguage, so a quote written in any UI language is still found
 * later; it must match the marker line that quotedMailBody writes.
 */
private val originalMessageMarkers = MorgaLanguage.entries.map { language ->
    "--- ${MorgaI18n(language).text("mail.original_message")} ---"
}

/**
 * Returns the draft itself only when it has neither an account key nor encoded MIME; otherwise it
 * returns null.
 */
internal fun MailDraft.automaticSignatureTemplate(): MailDraft? {
    return takeIf { accountKey.isBlank() && encodedMime.isBlank() }
}

/**
 * Gives an empty string when there is no account, no signature, or the usage flag for kind is off.
 */
internal fun AccountDraft?.signatureFor(
    kind: ComposeSignatureKind
): String = this?.signature.orEmpty().takeIf { this.usesSignature(kind) }.orEmpty()

/**
 * Gives null rather than an empty string when the HTML signature is blank or unused for kind, so
 * callers can test for HTML with a null check.
 */
internal fun AccountDraft?.signatureHtmlFor(
    kind: ComposeSignatureKind
): String? = this?.signatureHtml
    ?.takeIf { it.isNotBlank() && this.usesSignature(kind) }

private fun AccountDraft?.usesSignature(kind: ComposeSignatureKind): Boolean {
    // A missing account or missing usage settings means no signature for any kind.
    val usage = this?.signatureUsage ?: return false
    return when (kind) {
        ComposeSignatureKind.NEW -> usage.newMail
        ComposeSignatureKind.REPLY -> usage.reply
        ComposeSignatureKind.FORWARD -> usage.forward
    }
}

internal fun replyMailDraft(
    account: AccountDraft?,
    subject: String,
    original: LoadedMessageContent,
    i18n: MorgaI18n,
    replyAll: Boolean = false
): MailDraft {
    // A message loaded without headers throws IllegalArgumentException here.
    val originalHeaders = requireNotNull(original.headers)
    // Falls back to the sender address when the From header has no mailboxes.
    val fromAddresses = originalHeaders.from.mailboxes()
        .ifEmpty { original.senderAddress.mailboxes() }
    val originalToAddresses = originalHeaders.to.mailboxes()
    // Lowercased, trimmed account and alias addresses with blanks dropped; the set is empty when
    // there is no account.
    val ownAddresses = account?.let { selectedAccount ->
        (listOf(selectedAccount.emailAddress) + selectedAccount.mailAliases.map { it.address })
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
    }.orEmpty()
    val otherAddressees = originalToAddresses
        .filter { address -> address.lowercase() !in ownAddresses }
    // Detects a reply to one's own sent mail: From is an own address and To names someone else.
    // For example, From me@x and To a@y, me@x gives To a@y instead of a reply to oneself.
    val replyingToSent = fromAddresses.any { address ->
        address.lowercase() in ownAddresses
    } && otherAddressees.isNotEmpty()
    val toAddresses = when {
        replyingToSent -> otherAddressees
        else -> originalHeaders.replyTo.mailboxes().ifEmpty { fromAddresses }
    }
    // For reply-all, seeding with own addresses removes oneself from To and Cc; a plain reply
    // starts empty, so only duplicates are dropped.
    val usedAddresses = if (replyAll) {
        ownAddresses.toMutableSet()
    } else {
        mutableSetOf()
    }
    val deduplicatedToAddresses = (if (replyAll) toAddresses + originalToAddresses else toAddresses)
        .filter { address -> usedAddresses.add(address.lowercase()) }
    val ccAddresses = if (replyAll) {
        originalHeaders.cc.mailboxes()
            .filter { address -> usedAddresses.add(address.lowercase()) }
    } else {
        emptyList()
    }
    val recipientAddresses = deduplicatedToAddresses
    val quotedMail = quotedMail(
        account = account,
        kind = ComposeSignatureKind.REPLY,
        original = original,
        i18n = i18n
    )
    return MailDraft(
        to = recipientAddresses.joinToString(", "),
        cc = ccAddresses.joinToString(", "),
        subject = replySubject(subject),
        body = quotedMail.text,
        bodyHtml = quotedMail.html,
        inReplyTo = originalHeaders.messageId.orEmpty(),
        references = originalHeaders.replyReferences
    )
}

/**
 * Parses an address header into bare addresses and drops mailboxes whose address is blank.
 */
private fun String.mailboxes(): List<String> = readerMailboxes(this)
    .map { mailbox -> mailbox.email }
    .filter { address -> address.isNotBlank() }

internal fun quotedMail(
    account: AccountDraft?,
    kind: ComposeSignatureKind,
    original: LoadedMessageContent,
    i18n: MorgaI18n
): MailEditorBody {
    val headers = requireNotNull(original.headers)
    val signature = account.signatureFor(kind)
    val signatureHtml = account.signatureHtmlFor(kind)
    val quotedText = quotedMailBody(
        signature = signature,
        headers = headers,
        text = original.text,
        i18n = i18n
    )
    // HTML exists only when the account has an HTML signature for kind. The text quote is rebuilt
    // without a signature and without its leading newlines, because formattedQuote adds its own
    // spacing around the signature.
    val quotedHtml = signatureHtml?.let { html ->
        formattedQuote(
            signatureHtml = html,
            quote = quotedMailBody(
                signature = "",
                headers = headers,
                text = original.text,
                i18n = i18n
            ).removePrefix("\n\n\n")
        )
    }
    return MailEditorBody(quotedText, quotedHtml)
}

private fun formattedQuote(signatureHtml: String, quote: String): String {
    // The layout is two line breaks, the HTML signature, one line break, then the quote.
    return plainMailHtml("\n\n") + signatureHtml + plainMailHtml("\n" + quote)
}

internal fun plainMailHtml(text: String): String {
    // Turns CRLF and lone CR into LF before the per-line handling.
    return text
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .split(*charArrayOf())
        .joinToString("") { line ->
            line
                .replace("&", "")
                .replace("<", "")
                .replace(">", "")
        }
}

internal fun composeBodyWithAlias(
    original: MailDraft,
    alias: MailAlias?,
    account: AccountDraft?
): MailEditorBody {
    // Without an alias, the body stays as it is.
    if (alias == null) return MailEditorBody(original.body, original.bodyHtml)
    return original.replaceAutomaticSignature(account) { kind ->
        MailEditorBody(
            text = alias.signature.takeIf { account.usesSignature(kind) }.orEmpty(),
            html = alias.signatureHtml.takeIf { !it.isNullOrBlank() && account.usesSignature(kind) }
        )
    }
}

internal fun composeBodyWithAccount(
    original: MailDraft,
    previous: AccountDraft?,
    next: AccountDraft
): MailEditorBody {
    // The old signature to strip is taken from previous; the new one comes from next.
    return original.replaceAutomaticSignature(previous) { kind ->
        MailEditorBody(next.signatureFor(kind), next.signatureHtmlFor(kind))
    }
}

// Swaps the signature of the previous account for the replacement, keeping any quoted original message.
private fun MailDraft.replaceAutomaticSignature(
    previous: AccountDraft?,
    replacementFor: (ComposeSignatureKind) -> MailEditorBody
): MailEditorBody {
    val quoteKind = if (
        subject.startsWith("", ignoreCase = true) ||
        subject.startsWith("", ignoreCase = true)
    ) {
        ComposeSignatureKind.FORWARD
    } else {
        ComposeSignatureKind.REPLY
    }
    // Takes the previous account's signature plus a blank line, so a quote that got an automatic
    // signature still matches; the signature "Bob" gives the prefix "\n\n\nBob\n\n".
    val quoteSeparator = previous.signatureFor(quoteKind).trimEnd()
        .takeIf { it.isNotEmpty() }
        ?.let { signature -> "$signature\n\n" }
        .orEmpty()
    val quotePrefix = "\n\n\n$quoteSeparator"
    // Holds the text after the prefix, starting at the marker line, or null when the prefix or a
    // known marker is missing.
    val quoteIndex = body.takeIf { it.startsWith(quotePrefix) }
        ?.removePrefix(quotePrefix)
        ?.takeIf { afterPrefix ->
            originalMessageMarkers.any { marker -> afterPrefix.startsWith("$marker\n") }
        }
    // A body without a recognised quote counts as new mail when choosing which signature to
    // replace.
    val kind = if (quoteIndex != null) {
        quoteKind
    } else {
        ComposeSignatureKind.NEW
    }
    val replacement = replacementFor(kind)
    val signature = replacement.text.trimEnd()
    val signatureHtml = replacement.html
    val oldSignature = previous.signatureFor(kind).trimEnd()
    val oldPrefix = oldSignature.takeIf { it.isNotEmpty() }
        ?.let { "\n\n\n$it" }
        .orEmpty()
    val newPrefix = signature.takeIf { it.isNotEmpty() }
        ?.let { "\n\n\n$it" }
        .orEmpty()
    // Puts the new signature in front of the untouched quote; the HTML is rebuilt, so edits to the
    // old HTML body are dropped.
    if (quoteIndex != null) {
        val quote = quoteIndex
        val body = "\n\n\n" + (if (signature.isEmpty()) "" else "$signature\n\n") + quote
        val html = signatureHtml?.let { formattedQuote(it, quote) }
        return MailEditorBody(body, html)
    }
    // A body made only of the old signature is replaced whole; with no old signature, an empty
    // body also matches and becomes newPrefix.
    if (this.body == oldPrefix) {
        val html = signatureHtml?.let { html -> plainMailHtml("\n\n") + html }
        return MailEditorBody(newPrefix, html)
    }
    // Strips the old signature only when a line break follows it, so text typed on the signature's
    // own line stays.
    val oldBody = if (oldPrefix.isNotEmpty() && this.body.startsWith("$oldPrefix\n")) {
        this.body.removePrefix(oldPrefix).trimStart(*charArrayOf())
    } else {
        this.body
    }
    // Keeps the current HTML only if stripping left the text unchanged; otherwise the HTML would
    // still hold the old signature, so it is rebuilt from the text.
    val currentHtml = bodyHtml?.takeIf { oldBody == body }
    // An HTML signature comes after one line break, and a text-only signature is added to the kept
    // HTML; otherwise the HTML stays as it is or stays null.
    val html = when {
        signatureHtml != null -> {
            (currentHtml ?: plainMailHtml(oldBody)) + plainMailHtml("\n") + signatureHtml
        }
        currentHtml != null && signature.isNotEmpty() -> {
            currentHtml + plainMailHtml("\n" + signature)
        }
        else -> currentHtml
    }
    // New mail gets its signature at the end after a blank line, while quotes carry it before the
    // marker.
    return MailEditorBody(
        text = if (signature.isEmpty()) oldBody else "$oldBody\n\n$signature",
        html = html
    )
}

internal fun quotedMailBody(
    signature: String,
    headers: MailHeaderDetails,
    text: String,
    i18n: MorgaI18n
): String {
    return buildString {
        append("\n\n\n")
        // A blank signature is left out, so the marker follows the three newlines directly, as
        // replaceAutomaticSignature expects.
        if (signature.isNotBlank()) {
            append(signature.trimEnd())
            append("\n\n")
        }
        append("--- ")
        append(i18n.text("mail.original_message"))
        append(" ---\n")
        fun appendHeader(label: String, value: String) {
            append(i18n.text(label))
            append(": ")
            append(value.replace(Regex(""), " "))
            append('\n')
        }
        appendHeader("mail.from_label", headers.from)
        appendHeader("compose.to", headers.to)
        appendHeader("compose.cc", headers.cc)
        appendHeader("mail.date_label", headers.date)
        appendHeader("compose.subject", headers.subject)
        // Adds a Reply-To line only when it is set and its text differs from From.
        if (headers.replyTo.isNotBlank() && headers.replyTo != headers.from) {
            appendHeader("mail.reply_to_label", headers.replyTo)
        }
        append('\n')
        append(text)
    }
}
