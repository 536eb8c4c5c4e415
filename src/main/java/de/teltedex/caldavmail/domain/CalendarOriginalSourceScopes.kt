/*
 * Keeps a snapshot's index of original sources consistent with its records for scopes marked
 * authoritative. withAuthoritativeOriginalSources replaces every binding in the given scopes, adds
 * those scopes and then validates the copy. The validation requires each live record with an
 * original in an authoritative scope to have a binding with the same source and document id and an
 * equal document.
 */
package de.teltedex.caldavmail.domain

fun CalendarEventStoreSnapshot.validateOriginalSourceScopes() {
    require(
        authoritativeOriginalSourceScopes.size <= 100_000 &&
            authoritativeOriginalSourceScopes.all {
                it.isNotBlank() && it.length <= 4096
            },
    )
    // With no authoritative scopes, only the size and blank checks above apply.
    if (authoritativeOriginalSourceScopes.isEmpty()) return
    val sources = originalSources.associateBy { it.sourceId to it.document.id }
    records.forEach { record ->
        val original = record.original
        if (
            !record.deleted &&
            original != null &&
            record.sourceId in authoritativeOriginalSourceScopes
        ) {
            // The lookup is by id, but comparing the whole document also rejects a binding whose
            // document differs under the same id.
            require(
                sources[record.sourceId to original.document.id]
                    ?.document == original.document,
            ) { "Ein lebender Originaltermin fehlt im verbindlichen Quellenindex." }
        }
    }
}

fun CalendarEventStoreSnapshot.withAuthoritativeOriginalSources(
    scopes: Set<String>,
    bindings: List<CalendarOriginalSource>,
): CalendarEventStoreSnapshot {
    // Each binding must belong to a scope being replaced, so old bindings of other scopes stay
    // untouched.
    require(
        scopes.isNotEmpty() &&
            bindings.all { it.sourceId in scopes }
    )
    // A duplicate key would be silently collapsed by associateBy during validation.
    require(
        bindings.distinctBy { it.sourceId to it.document.id }.size ==
            bindings.size
    )
    // Scopes only accumulate: with existing {a} and new {b}, the result has {a, b}, keeps a's
    // bindings and replaces all of b's.
    return copy(
        originalSources = originalSources
            .filterNot { it.sourceId in scopes } + bindings,
        authoritativeOriginalSourceScopes =
            authoritativeOriginalSourceScopes + scopes,
    ).also { it.validateOriginalSourceScopes() }
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("validateOriginalSourceScopesOf")
fun validateOriginalSourceScopes(snapshot: CalendarEventStoreSnapshot): Unit =
    snapshot.validateOriginalSourceScopes()
