/*
 * Thrown for an incomplete sync group; its message demands full refetch.
 */
package de.teltedex.caldavmail.domain

class CollectionStreamReplayRequired :
    IllegalStateException("Unvollständige Sync-Gruppe; vollständiger Wiederabruf erforderlich.")
