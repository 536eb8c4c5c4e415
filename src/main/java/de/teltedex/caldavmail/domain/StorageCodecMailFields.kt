package de.teltedex.caldavmail.domain

/*
 * The account sections StorageCodec stores as one string value each (mailbox overrides, TLS
 * modes, aliases, alias signatures, unread-count targets). Each value is itself a sequence of
 * length-prefixed parts ("3:abc"), the same framing StorageCodec uses, so any text round-trips.
 * An empty value always decodes to the AccountDraft default, which keeps older payloads readable.
 */

private fun joinParts(parts: List<String>): String = parts.joinToString("") { "${it.length}:$it" }

private fun splitParts(raw: String): List<String> {
    val parts = mutableListOf<String>()
    var position = 0
    while (position < raw.length) {
        val separator = raw.indexOf(':', position)
        val length = raw.substring(position, maxOf(separator, position)).toIntOrNull()
        check(separator >= 0 && length != null && length >= 0 && separator + 1 + length <= raw.length) {
            "Der lokale Speicher ist beschädigt."
        }
        parts += raw.substring(separator + 1, separator + 1 + length)
        position = separator + 1 + length
    }
    return parts
}

/** Role/folder pairs; unknown role names from newer versions are skipped. */
internal fun encodeMailboxOverrides(overrides: Map<MailboxRole, String>): String =
    joinParts(overrides.entries.sortedBy { it.key.ordinal }.flatMap { listOf(it.key.name, it.value) })

internal fun decodeMailboxOverrides(raw: String): Map<MailboxRole, String> =
    splitParts(raw).chunked(2).mapNotNull { pair ->
        val role = MailboxRole.entries.firstOrNull { it.name == pair.first() } ?: return@mapNotNull null
        pair.getOrNull(1)?.let { role to it }
    }.toMap()

/** True when either protocol has a TLS mode other than DEFAULT, so the section must be written. */
internal fun hasExplicitMailTls(account: AccountDraft): Boolean =
    account.imapTlsMode != MailTlsMode.DEFAULT || account.smtpTlsMode != MailTlsMode.DEFAULT

internal fun encodeMailTls(account: AccountDraft): String =
    joinParts(listOf(account.imapTlsMode.name, account.smtpTlsMode.name))

internal fun withEncodedMailTls(account: AccountDraft, encoded: String): AccountDraft {
    val parts = splitParts(encoded)
    fun mode(index: Int) = MailTlsMode.entries.firstOrNull { it.name == parts.getOrNull(index) } ?: MailTlsMode.DEFAULT
    return account.copy(imapTlsMode = mode(0), smtpTlsMode = mode(1))
}

/** Addresses only; the alias signatures follow in their own later section. */
internal fun encodeMailAliases(aliases: List<MailAlias>): String =
    joinParts(aliases.flatMap { listOf(it.address, it.signature) })

internal fun decodeMailAliases(raw: String): List<MailAlias> =
    splitParts(raw).chunked(2).map { MailAlias(address = it[0], signature = it.getOrElse(1) { "" }) }

/** One HTML signature per alias, in alias order. */
internal fun encodeAliasSignatureHtml(account: AccountDraft): String =
    joinParts(account.mailAliases.map { it.signatureHtml })

internal fun withEncodedAliasSignatureHtml(account: AccountDraft, encoded: String): AccountDraft {
    val signatures = splitParts(encoded)
    return account.copy(
        mailAliases = account.mailAliases.mapIndexed { index, alias ->
            alias.copy(signatureHtml = signatures.getOrElse(index) { alias.signatureHtml })
        },
    )
}

/** A leading marker tells "no explicit targets" (null) from an explicit empty list. */
internal fun encodeUnreadCountTargets(account: AccountDraft): String =
    account.unreadCountTargetAccountKeys?.let { joinParts(listOf("1") + it) } ?: joinParts(listOf("0"))

internal fun withEncodedUnreadCountTargets(account: AccountDraft, encoded: String): AccountDraft {
    val parts = splitParts(encoded)
    return account.copy(unreadCountTargetAccountKeys = if (parts.firstOrNull() == "1") parts.drop(1) else null)
}
