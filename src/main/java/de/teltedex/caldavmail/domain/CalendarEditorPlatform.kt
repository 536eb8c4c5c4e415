/*
 * Builds the default contact suggestion gateway, which merges address-book contacts with device
 * contacts and ranks them against a typed query. Address-book contacts come from a default
 * repository and, when the stored session has a user id, from that user's repository as well.
 * Search splits the query into lowercase terms and keeps candidates whose address or names contain
 * every term. It scores each candidate by how closely the whole phrase matches, then sorts the
 * results and removes duplicate addresses.
 */
package de.teltedex.caldavmail.domain

fun defaultContactSuggestionGateway(): ContactSuggestionGateway = object : ContactSuggestionGateway {
    private val device = platformContactSuggestionGateway()

    private suspend fun ownContacts(): List<AddressBookContact> {
        val userId = defaultMorgaCloudSessionStore().load()?.userId
        return (
            listOfNotNull(
                defaultAddressBookRepository(),
                userId?.let(::defaultAddressBookRepository),
            ).flatMap { repository -> repository.contactsForSuggestions() }
            )
    }

    override suspend fun requestPermission(): Boolean {
        // Having any address-book contacts counts as granted, so the device permission request is
        // only reached when there are none.
        if (ownContacts().isNotEmpty()) return true
        return device.requestPermission()
    }

    override suspend fun planningTimeZones(emailAddresses: List<String>): Map<String, List<ContactPlanningTimeZone>> {
        if (emailAddresses.all(String::isBlank)) return emptyMap()
        return contactPlanningTimeZones(ownContacts(), emailAddresses)
    }

    override suspend fun search(query: String, limit: Int): List<ContactSuggestion> {
        // Queries with fewer than two characters after trimming return nothing, without loading
        // contacts or searching the device.
        if (query.trim().length < 2) return emptyList()
        return rankContactSuggestions(
            query = query,
            contacts = ownContacts(),
            deviceContacts = device.search(query, 20),
            limit = limit,
            display = defaultPreferencesStore().loadContactNameDisplay(),
        )
    }
}

private val contactSearchWhitespace = Regex("\\s+")

fun contactSearchTerms(query: String): List<String> {
    return query.trim().split(contactSearchWhitespace).filter(String::isNotBlank)
}

fun rankContactSuggestions(
    query: String,
    contacts: List<AddressBookContact>,
    deviceContacts: List<ContactSuggestion>,
    limit: Int,
    display: ContactNameDisplay = ContactNameDisplay(),
): List<ContactSuggestion> {
    val terms = contactSearchTerms(query).map { it.lowercase() }
    val phrase = terms.joinToString(" ")
    // Terms are joined by single spaces, so "  Ann   Lee " becomes the phrase "ann lee".
    if (phrase.length < 2) return emptyList()
    val ranked = buildList {
        for (contact in contacts) {
            val data = contact.card.contactSearchData()
            // Names are trimmed and lowercased here because consider compares them against already
            // lowercased terms.
            val names = (listOf(data.displayName, contact.card.contactDisplayName(display)) + data.names)
                .map { name -> name.trim().lowercase() }
            for (email in data.emails) {
                val displayName = contact.card.contactDisplayName(display)
                consider(terms, phrase, displayName, email, names)
            }
        }
        for (contact in deviceContacts) {
            consider(terms, phrase, contact.displayName, contact.emailAddress, listOf(contact.displayName.trim().lowercase()))
        }
    }.sortedWith(compareBy<Pair<ContactSuggestion, Int>>({ it.second }, { it.first.displayName.isBlank() }, { it.first.displayName.lowercase() }))
    // distinctBy keeps the first, best-ranked entry for each address, ignoring case. The limit is
    // clamped to 1..20, so a limit of 0 still returns one suggestion.
    return ranked.distinctBy { (suggestion, _) -> suggestion.emailAddress.lowercase() }.take(limit.coerceIn(1, 20)).map { it.first }
}

private fun MutableList<Pair<ContactSuggestion, Int>>.consider(
    terms: List<String>,
    phrase: String,
    displayName: String,
    rawAddress: String,
    names: List<String>,
) {
    val address = rawAddress.trim()
    if (address.isBlank()) return
    val lowerAddress = address.lowercase()
    val matchesAll = terms.all { term -> lowerAddress.contains(term) || names.any { name -> name.contains(term) } }
    if (!matchesAll) return
    val score = when {
        lowerAddress == phrase -> 0
        names.any { name -> name == phrase } -> 1
        lowerAddress.startsWith(phrase) || names.any { name -> name.startsWith(phrase) } -> 2
        else -> 3
    }
    add(ContactSuggestion(displayName = displayName, emailAddress = address) to score)
}
