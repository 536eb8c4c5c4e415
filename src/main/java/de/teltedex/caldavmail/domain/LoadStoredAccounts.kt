package de.teltedex.caldavmail.domain

/** The saved accounts, read fresh for each device-calendar check. */
internal suspend fun loadStoredAccounts(): List<AccountDraft> = defaultAccountStore().list()
