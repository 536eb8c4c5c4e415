/*
 * One page of account-wide search hits, plus the folders that failed.
 */
package de.teltedex.caldavmail.domain

data class AccountMailSearchPage(
    val hits: List<AccountMailSearchHit>,
    val next: AccountMailSearchCursor?,
    val failedFolders: List<String>,
)
