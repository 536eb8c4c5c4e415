/*
 * Bundles a sync cursor, default 0, with a list of records.
 */
package de.teltedex.caldavmail.domain

data class CollectionSnapshot(
    val cursor: Long = 0,
    val records: List<CollectionRecord> = emptyList())
