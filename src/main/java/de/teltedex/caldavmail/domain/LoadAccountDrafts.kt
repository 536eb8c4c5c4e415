/*
 * Lists the stored account drafts from defaultAccountStore.
 */
package de.teltedex.caldavmail.domain

internal suspend fun loadAccountDrafts(): List<AccountDraft> = defaultAccountStore().list()
