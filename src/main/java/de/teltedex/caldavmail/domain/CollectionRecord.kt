package de.teltedex.caldavmail.domain

/** Ein serverneutraler Konfigurationssatz aus Domäne, Payload und Sync-Metadaten. */
data class CollectionRecord(
    val type: String,
    val id: String,
    val payload: String,
    val revision: Long = 0,
    val version: Long = 1,
    val dirty: Boolean = true,
    val deleted: Boolean = false,
    val enabled: Boolean = false,
    val conflict: CollectionRemote? = null,
    val minimumFormatVersion: Int = 1)
