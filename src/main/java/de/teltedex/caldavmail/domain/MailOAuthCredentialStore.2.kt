package de.teltedex.caldavmail.domain

// An unlinked OAuth2 account needs authorization unless the stored draft is the same login on the same provider.
fun AccountDraft.requiresMailOAuthAuthorization(
    stored: AccountDraft?,
    linked: Boolean,
): Boolean {
    // Non-OAuth2 or already linked accounts never need authorization.
    if (authentication != AccountAuthentication.OAUTH2 || linked) {
        return false
    }
    // Blank username falls back to the email address, so a blank username matches a stored
    // username equal to the address, ignoring case.
    val currentLoginIdentity = username.ifBlank { emailAddress }.trim()
    val storedLoginIdentity = stored?.let { it.username.ifBlank { it.emailAddress }.trim() }
    return stored == null ||
        stored.provider != provider ||
        stored.authentication != authentication ||
        !accountKey(stored).equals(accountKey(this), ignoreCase = true) ||
        !stored.emailAddress.trim().equals(emailAddress.trim(), ignoreCase = true) ||
        storedLoginIdentity?.equals(currentLoginIdentity, ignoreCase = true) != true
}
