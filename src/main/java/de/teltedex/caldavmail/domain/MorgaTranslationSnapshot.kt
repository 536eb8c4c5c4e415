package de.teltedex.caldavmail.domain

/**
 * Immutable snapshot of the Morga translation data at a given [revision].
 *
 * [overrides] holds per-string translation maps grouped by an outer key.
 *
 * [catalogs] holds full translation maps grouped the same way. Empty by default.
 */
data class MorgaTranslationSnapshot(
    val revision: Long,
    val overrides: Map<String, Map<String, String>>,
    val catalogs: Map<String, Map<String, String>> = emptyMap(),
    /** Language registry. Empty by default. */
    val languages: List<MorgaLanguagePack> = emptyList(),
    /** Raw packages keyed by code. Empty by default. */
    val packs: Map<String, Map<String, String>> = emptyMap(),
)
