package de.teltedex.caldavmail.domain

/**
 * What makes two CardDAV sources the same server account: the address without a trailing slash
 * (host case-insensitive) and the user name. Only http(s) addresses with a user name can be one.
 */
fun AddressBookSource.vaultCardDavIdentity(): String {
    val address = url.trim().trimEnd('/')
    require(address.startsWith("https://", ignoreCase = true) || address.startsWith("http://", ignoreCase = true)) {
        "Ungültige CardDAV-Adresse."
    }
    require(username.isNotBlank()) { "Ungültiger CardDAV-Benutzername." }
    val scheme = address.substringBefore("://").lowercase()
    val rest = address.substringAfter("://")
    return "$scheme://${rest.substringBefore('/').lowercase()}${rest.drop(rest.substringBefore('/').length)}\n${username.trim()}"
}
