/*
 * Keeps one process-wide translation snapshot in a StateFlow that only moves to a revision equal
 * to or newer than the current one. A mutex serializes restoring from secure storage and accepting
 * new snapshots, so a restored cache cannot overwrite a newer accepted snapshot.
 * refreshMorgaTranslations first restores the cache, which happens only while the revision is
 * still -1. It then fetches the public translations from the cloud service and accepts them.
 * Storage and network failures are swallowed, but cancellation is rethrown.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Falls back to the bundled German and English packs when the snapshot lists no languages.
 */
fun MorgaTranslationSnapshot.availableLanguages(): List<MorgaLanguagePack> = languages.ifEmpty { bundledMorgaLanguages }

private const val TRANSLATION_CACHE = "morga-published-languages-v1"
val bundledMorgaLanguages = listOf(MorgaLanguagePack("de", "Deutsch", "🇩🇪"), MorgaLanguagePack("en", "English", "🇬🇧"))

/**
 * Revision -1 means nothing has been restored or accepted yet, and restoreMorgaTranslations checks
 * for exactly this.
 */
private val translationState = MutableStateFlow(MorgaTranslationSnapshot(-1, emptyMap()))
private val translationsMutex = Mutex()
val morgaTranslations = translationState.asStateFlow()

// Only replaces the current state with a snapshot of the same or a newer revision.
private fun publishMorgaTranslations(snapshot: MorgaTranslationSnapshot) = translationState.update { current -> if (snapshot.revision >= current.revision) snapshot else current }
suspend fun acceptMorgaTranslations(snapshot: MorgaTranslationSnapshot) {
    translationsMutex.withLock {
        if (snapshot.revision < translationState.value.revision) return@withLock
        // Catalogs are dropped before publishing and caching. An empty language list keeps the
        // current languages and packs, so a revision 5 snapshot without languages inherits those
        // held at revision 4.
        val updated = snapshot.copy(catalogs = emptyMap()).let { candidate ->
            if (candidate.languages.isEmpty()) candidate.copy(languages = translationState.value.languages, packs = translationState.value.packs)
            else candidate
        }
        publishMorgaTranslations(updated)
        try {
            platformSecureTextStorage().write(TRANSLATION_CACHE, encodeMorgaTranslationCache(updated))
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not swallow coroutine
            // cancellation.
            throw cancelled
        } catch (e: Exception) {
            // Caching is best effort; the published state stays in memory.
        }
    }
}
// Cache layout: revision, flattened language fields, overrides as JSON, packs as JSON.
fun encodeMorgaTranslationCache(snapshot: MorgaTranslationSnapshot): String = CollectionFields.encode(
    snapshot.revision.toString(),
    CollectionFields.encode(*snapshot.languages.flatMap { listOf(it.code, it.label, it.flag, it.direction) }.toTypedArray()),
    Json.encodeToString(snapshot.overrides),
    Json.encodeToString(snapshot.packs)
)
fun decodeMorgaTranslationCache(text: String): MorgaTranslationSnapshot {
    val parts = CollectionFields.decode(text)
    // Anything other than four fields throws, which restoreMorgaTranslations treats as an
    // unreadable cache.
    require(parts.size == 4)
    val (revision, languages, overrides, packs) = parts
    return MorgaTranslationSnapshot(
        revision = revision.toLong(),
        overrides = Json.decodeFromString(overrides),
        languages = CollectionFields.decode(languages).chunked(4).map { MorgaLanguagePack(it[0], it[1], it[2], it[3]) },
        packs = Json.decodeFromString(packs)
    )
}
suspend fun restoreMorgaTranslations() {
    translationsMutex.withLock {
        // Once any snapshot has been published, the cache is skipped, so older cached data never
        // replaces fresher state.
        if (translationState.value.revision >= 0) return@withLock
        try {
            platformSecureTextStorage().read(TRANSLATION_CACHE)?.let { publishMorgaTranslations(decodeMorgaTranslationCache(it)) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // An unreadable cache leaves the bundled state in place.
        }
    }
}

suspend fun refreshMorgaTranslations() {
    // Restoring runs first, so a cloud result with an equal or newer revision replaces the cached
    // state.
    restoreMorgaTranslations()
    try {
        acceptMorgaTranslations(defaultMorgaCloudService().publicTranslations())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // The cloud refresh is best effort; restored translations stay active.
    }
}
