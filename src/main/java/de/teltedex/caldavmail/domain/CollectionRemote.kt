package de.teltedex.caldavmail.domain

/** Remote-Stand eines Datensatzes. */
data class CollectionRemote(
    val revision: Long,
    val payload: String,
    val deleted: Boolean,
    val formatVersion: Int = 1)
