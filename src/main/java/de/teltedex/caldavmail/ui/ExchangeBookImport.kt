/*
 * Imports a vCard file into the selected book and reports the counts in status. The account is
 * checked, then the book is synchronized or refreshed, then the account is checked again, and only
 * after that are the cards imported.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.parseVCardFile

internal suspend fun exchangeBookImport(
    target: BookSelection,
    externalFile: ExternalExchangeFile?,
    files: ExchangeFiles,
    i18n: MorgaI18n,
    status: MutableState<String?>,
    pendingSync: MutableState<BookSelection?>,
) {
    // Both reads use the same size cap. If neither read yields bytes, the function returns without
    // touching status.
    val bytes = externalFile?.read(33_554_432)
        ?: files.read(ExchangeFileType.VCARD, 33_554_432)
        ?: return
    val cards = parseExchangeFile(bytes, i18n.text("contacts.exchange_invalid_file"), ::parseVCardFile)
    val repository = target.repository
    val book = target.book
    val cloud = defaultMorgaCloudController()
    // A non-local book whose scope differs from the stored session's userId, or that has no
    // session, fails here before any sync.
    if (
        repository.scope != "local" &&
        defaultMorgaCloudSessionStore().load()?.userId != repository.scope
    ) {
        error(i18n.text("contacts.exchange_account_changed"))
    }
    if (repository.scope != "local" && book.synchronized) {
        cloud.synchronizeAddressBooks(repository)
    }
    // A source-linked book is refreshed from its source before importing.
    if (book.source != null) {
        repository.refresh(book)
    }
    // The check repeats after the suspending sync and refresh, so the import stops if the session
    // changed meanwhile.
    val hasAuthority = repository.scope == "local" ||
        defaultMorgaCloudSessionStore().load()?.userId == repository.scope
    if (!hasAuthority) error(i18n.text("contacts.exchange_account_changed"))
    val result = importAccessibleContactCards(
        repository = repository,
        bookId = book.id,
        cards = cards,
        hasSubscription = ::isAboAccount,
    )
    status.value = i18n.text(
        "contacts.exchange_imported",
        mapOf(
            "count" to result.imported,
            "duplicates" to result.duplicates,
        ),
    )
    // The UID conflict line is appended only when the count is above zero.
    if (result.uidConflicts > 0) {
        status.value = status.value + "\n" + i18n.text(
            "contacts.exchange_uid_conflicts",
            mapOf("count" to result.uidConflicts),
        )
    }
    // A sync is queued only when cards were imported; zero imports into a synchronized book
    // trigger nothing.
    if (result.imported > 0 && (book.source != null || book.synchronized)) {
        pendingSync.value = target
        synchronizeImport(pendingSync, target)
    }
}
