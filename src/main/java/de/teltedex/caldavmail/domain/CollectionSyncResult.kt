/*
 * Holds three sync counters: downloaded, uploaded and conflicting records.
 */
package de.teltedex.caldavmail.domain

data class CollectionSyncResult(
    val downloaded: Int,
    val uploaded: Int,
    val conflicts: Int)
