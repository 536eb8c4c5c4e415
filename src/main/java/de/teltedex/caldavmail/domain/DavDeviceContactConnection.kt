/*
 * Turns a contact connection between two setups into a nested field list and parses it back, with
 * the format tag first. The setups must share username and repository scope. encode is the single
 * place where every rule is checked, and decode reaches those checks by re-encoding what it built.
 */
package de.teltedex.caldavmail.domain

/**
 * Contact connection from a previous to a target setup, bound to three revision hashes, its rows and extra
 * operations. Encodes to and decodes from a versioned field list; decoding requires a canonical round trip.
 */
data class DavDeviceContactConnection(
    val previous: DavDeviceContactSetup,
    val target: DavDeviceContactSetup,
    val direction: DavDeviceDirection,
    val nativeRevision: String,
    val remoteRevision: String,
    val localRevision: String,
    val rows: List<DavDeviceContactConnectionRow>,
    val extra: List<DavDeviceOperation> = emptyList(),
    val previousDirection: DavDeviceDirection? = null
) {
    fun encode(): String {
        previous.validate(); target.validate()
        require(previous.username == target.username && previous.repositoryScope == target.repositoryScope)
        // Each revision must be exactly 64 lowercase hex characters, so uppercase digits fail.
        require(listOf(nativeRevision, remoteRevision, localRevision).all { it.matches(Regex("[0-9a-f]{64}")) })
        require(rows.size <= 100_000 && rows.map { it.entityKey }.toSet().size == rows.size)
        // previousDirection is only allowed when the setups are equal and the direction differs
        // from it.
        require(previousDirection == null || (previous == target && previousDirection != direction))
        // The optional previousDirection is appended only when set, giving nine fields without it
        // and ten with it.
        return CollectionFields.encode(*arrayOf(
            "dav-contact-connection-v1", previous.encode(), target.encode(), direction.name,
            nativeRevision, remoteRevision, localRevision,
            CollectionFields.encode(*rows.map { it.encode() }.toTypedArray()),
            CollectionFields.encode(*extra.map { it.encode() }.toTypedArray())
        ) + listOfNotNull(previousDirection?.name))
    }

    companion object {
        fun decode(raw: String): DavDeviceContactConnection {
            val f = CollectionFields.decode(raw)
            require((f.size == 9 || f.size == 10) && f[0] == "dav-contact-connection-v1")
            // Re-encoding re-runs all of encode's require checks, so malformed revisions or
            // duplicate row keys fail here.
            return DavDeviceContactConnection(
                DavDeviceContactSetup.decode(f[1]), DavDeviceContactSetup.decode(f[2]), DavDeviceDirection.valueOf(f[3]),
                f[4], f[5], f[6], CollectionFields.decode(f[7]).map(DavDeviceContactConnectionRow.Companion::decode),
                CollectionFields.decode(f[8]).map(DavDeviceOperation.Companion::decode), f.getOrNull(9)?.let(DavDeviceDirection::valueOf)
            ).also { require(it.encode() == raw) }
        }
    }
}
