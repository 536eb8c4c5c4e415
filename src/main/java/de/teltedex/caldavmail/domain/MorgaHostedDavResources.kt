/*
 * Reads one hosted DAV collection at a fixed epoch through the HTTP client and checks every
 * decoded page before returning it. Most views go through read, which adds collection_id and epoch
 * to the query and rejects responses for another epoch. records uses the client's own records call
 * instead. Each paged view validates limits, strictly ascending cursors, and that next_after
 * matches the last item. Callers page by passing the returned cursor back in as after or afterUri.
 * The factory methods give files and operations helpers that share the same client, collection and
 * epoch.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MorgaHostedDavResources(
    private val http: MorgaHostedDavHttp,
    private val collectionId: String,
    private val epoch: Long,
) {
    init {
        // Every request carries this pin, so a blank id or a non-positive epoch is rejected at
        // construction instead of being sent.
        require(collectionId.isNotBlank() && epoch > 0L)
    }

    // Pages through all departures up to the expected sync revision, rejecting duplicates and oversized results.
    suspend fun departures(expectedSync: Long): List<CollectionDeparture> {
        // result collects rows across pages, and seen holds each (type, id) key so that an item
        // repeated on a later page is rejected.
        val result = mutableListOf<CollectionDeparture>()
        val seen = HashSet<Pair<String, String>>()
        // The cursor starts at 0, so the first page may hold any revision from 1 upward.
        var after = 0L
        while (true) {
            val page = read(
                mapOf(
                    "view" to "departures",
                    "after" to after.toString(),
                    "limit" to "100",
                    "expected_sync_revision" to expectedSync.toString(),
                ),
            ) { root ->
                require(root.davRevision("epoch") == epoch && root.davRevision("sync_revision") == expectedSync)
                // getValue throws NoSuchElementException when "departures" is absent, so a
                // response without that key fails instead of reading as empty.
                val rows = root.getValue("departures").jsonArray.map { item ->
                    val departure = item.jsonObject
                    CollectionDeparture(
                        departure.davText("type"),
                        departure.davText("id"),
                        departure.davRevision("revision"),
                    )
                }
                // previous starts at the cursor, so each row must be strictly above the row before
                // it and the cursor, and no higher than expectedSync. With after=40, revisions
                // 41,45 pass but 45,44 fail.
                var previous = after
                rows.forEach {
                    require(
                        it.type in setOf("contact.card", "calendar.event") &&
                            it.id.isNotBlank() &&
                            it.revision > previous &&
                            it.revision <= expectedSync,
                    )
                    previous = it.revision
                }
                val more = root.davFlag("has_more")
                val next = root.davRevision("next_after")
                // next_after must equal the last row's revision, or the cursor on an empty page.
                // has_more on an empty page is rejected because the loop would then repeat the
                // same cursor forever.
                require(rows.size <= 100 && next == previous && !(more && rows.isEmpty()))
                Triple(rows, more, next)
            }
            // The seen check applies within a page as well as across pages.
            page.first.forEach { if (!seen.add(it.type to it.id)) throw MorgaDavInvalidResponse() }
            result += page.first
            after = page.third
            // Caps the total across all pages at 100,000 rows, so an endless run of pages cannot
            // grow the list without bound.
            if (result.size > 100_000) throw MorgaDavInvalidResponse()
            if (!page.second) return result
        }
    }

    /**
     * The three files factories differ only in which of operation, uri and expected revision they
     * bind; the others are passed as null.
     */
    fun preparingFiles(operation: String, uri: String, expectedRevision: Long): MorgaHostedDavFiles =
        MorgaHostedDavFiles(http, collectionId, epoch, operation, uri, expectedRevision)

    fun publishedFiles(uri: String): MorgaHostedDavFiles =
        MorgaHostedDavFiles(http, collectionId, epoch, null, uri, null)

    fun collectionFiles(): MorgaHostedDavFiles =
        MorgaHostedDavFiles(http, collectionId, epoch, null, null, null)

    fun operations(): MorgaHostedDavOperations =
        MorgaHostedDavOperations(http, collectionId, epoch)

    suspend fun records(
        after: Long = 0,
        limit: Int = 50,
        expectedSyncRevision: Long? = null,
    ): MorgaDavPrivatePage {
        // limit is kept within 1..100, the same page bound the other views use.
        require(after >= 0 && limit in 1..100)
        val page = http.records(collectionId, epoch, after, limit, expectedSyncRevision)
        // Failed require checks surface as IllegalArgumentException and are turned into
        // MorgaDavInvalidResponse here. The http.records call sits above the try, so its own
        // exceptions pass through unchanged.
        return try {
            // validateCollectionPage's result for this batch and cursor must equal the server's
            // nextAfter. Type and id pairs must be unique, and every record must belong to this
            // collection and have one of the four listed types.
            require(
                page.epoch == epoch &&
                    page.davRevision >= 0 &&
                    page.records.size <= limit &&
                    (expectedSyncRevision == null || page.syncRevision == expectedSyncRevision) &&
                    validateCollectionPage(MorgaSyncBatch(page.records, page.syncRevision, page.hasMore), after) ==
                        page.nextAfter &&
                    page.records.map { it.type to it.id }.distinct().size == page.records.size &&
                    page.records.all {
                        it.collectionId == collectionId &&
                            it.type in setOf(
                                "calendar.source",
                                "calendar.event",
                                "contact.card",
                                "contact.addressbook",
                            )
                    },
            )
            page
        } catch (_: IllegalArgumentException) {
            throw MorgaDavInvalidResponse()
        } catch (_: IllegalStateException) {
            throw MorgaDavInvalidResponse()
        } catch (_: NoSuchElementException) {
            throw MorgaDavInvalidResponse()
        }
    }

    /**
     * The epoch check here covers every view that uses read, so each decode lambda only checks its
     * own fields.
     */
    private suspend fun <T> read(query: Map<String, String>, decode: (JsonObject) -> T): T =
        http.request(
            MorgaDavRequest(
                method = "GET",
                endpoint = "dav-sync.php",
                query = query + mapOf("collection_id" to collectionId, "epoch" to epoch.toString()),
            ),
            decode = { root ->
                require(root.davRevision("epoch") == epoch)
                decode(root)
            },
        )

    suspend fun current(
        afterUri: String = "",
        limit: Int = 50,
        snapshot: MorgaDavStatePage? = null,
    ): MorgaDavStatePage {
        // A non-empty afterUri needs a snapshot, which ties continuation pages to the revisions of
        // the first page. Call once without a snapshot, then pass the returned page as snapshot
        // and its nextAfter as afterUri.
        require(limit in 1..100 && (afterUri.isEmpty() || snapshot != null))
        require(snapshot == null || snapshot.epoch == epoch)
        val query = mutableMapOf(
            "view" to "current",
            "after_uri" to afterUri,
            "limit" to limit.toString(),
        )
        // With a snapshot, the expected revisions are sent to the server and checked again on the
        // reply.
        if (snapshot != null) {
            query["expected_dav_revision"] = snapshot.davRevision.toString()
            query["expected_sync_revision"] = snapshot.syncRevision.toString()
        }
        return read(query) { root ->
            val resources = root.getValue("resources").jsonArray.map { item ->
                val resource = item.jsonObject
                MorgaDavResourceState(
                    records = resource.getValue("records").jsonArray.map { record ->
                        val binding = record.jsonObject
                        MorgaDavRecordBinding(
                            type = binding.davText("type"),
                            id = binding.davText("id"),
                            boundRevision = binding.davRevision("bound_revision"),
                            resourceRevision = binding.davRevision("resource_revision"),
                            currentRevision = binding.davRevision("current_revision"),
                            formatVersion = binding.getValue("format_version").jsonPrimitive.int.also {
                                // format_version must fit in 1..65535; other values fail the page.
                                require(it in 1..65535)
                            },
                            deleted = binding.davFlag("deleted"),
                        )
                    },
                    uri = resource.davText("uri"),
                    revision = resource.davRevision("revision"),
                    deleted = resource.davFlag("deleted"),
                    etag = resource.davOptionalText("etag"),
                    contentHash = resource.davOptionalText("content_hash"),
                    pending = resource.davFlag("pending"),
                )
            }
            val result = MorgaDavStatePage(
                epoch = epoch,
                davRevision = root.davRevision("current_revision"),
                syncRevision = root.davRevision("sync_revision"),
                resources = resources,
                hasMore = root.davFlag("has_more"),
                nextAfter = root.davText("next_after"),
            )
            // URIs must be unique, non-empty and past the cursor. Resource revisions must lie in
            // 1..davRevision. In each binding, boundRevision <= currentRevision <= syncRevision,
            // and resourceRevision must lie in 1..the resource's revision. nextAfter must be the
            // last URI, or afterUri on an empty page.
            require(
                resources.size <= limit &&
                    resources.map { it.uri }.distinct().size == resources.size &&
                    resources.all { resource ->
                        resource.uri.isNotEmpty() &&
                            resource.uri != afterUri &&
                            resource.revision in 1..result.davRevision &&
                            resource.records.all { it.boundRevision <= it.currentRevision &&
                                it.currentRevision <= result.syncRevision &&
                                it.resourceRevision in 1..resource.revision }
                    } &&
                    !(result.hasMore && resources.isEmpty()) &&
                    result.nextAfter == (resources.lastOrNull()?.uri ?: afterUri) &&
                    (snapshot == null || (
                        result.davRevision == snapshot.davRevision &&
                            result.syncRevision == snapshot.syncRevision
                    )),
            )
            result
        }
    }

    suspend fun pending(after: Long = 0, limit: Int = 50): MorgaDavPendingPage {
        // after may be 0 but not negative; limit follows the same 1..100 bound as the other views.
        require(after >= 0 && limit in 1..100)
        return read(
            mapOf("view" to "pending", "after" to after.toString(), "limit" to limit.toString()),
        ) { root ->
            val changes = root.getValue("changes").jsonArray.map { raw(it.jsonObject) }
            val result = MorgaDavPendingPage(
                epoch = epoch,
                currentRevision = root.davRevision("current_revision"),
                changes = changes,
                hasMore = root.davFlag("has_more"),
                nextAfter = root.davRevision("next_after"),
            )
            // all() updates last as it goes, which enforces strictly rising revisions no higher
            // than currentRevision. With after=10 and revisions 12,15, nextAfter must be 15; with
            // no changes it must be 10.
            var last = after
            require(
                after <= result.currentRevision &&
                    changes.size <= limit &&
                    changes.all {
                        val ascending = it.revision > last && it.revision <= result.currentRevision
                        last = it.revision
                        ascending
                    } &&
                    result.nextAfter == last &&
                    !(result.hasMore && changes.isEmpty()),
            )
            result
        }
    }

    suspend fun resource(uri: String, revision: Long): MorgaDavRawResource {
        // The revision is sent as expected_dav_revision, so the server must return exactly that
        // version.
        require(uri.isNotBlank() && revision > 0)
        return read(
            mapOf(
                "view" to "resource",
                "uri" to uri,
                "expected_dav_revision" to revision.toString(),
            ),
        ) { root ->
            raw(root).also { require(it.uri == uri && it.revision == revision) }
        }
    }

    private fun raw(value: JsonObject): MorgaDavRawResource =
        MorgaDavRawResource(
            uri = value.davText("uri"),
            revision = value.davRevision("revision"),
            deleted = value.davFlag("deleted"),
            etag = value.davOptionalText("etag"),
            resourceBase64 = value.davOptionalText("resource_base64"),
        ).also {
            // A resource is deleted exactly when it has no base64 body. A deleted resource
            // carrying content, or a live one without it, fails the check.
            require(it.revision > 0 && it.deleted == (it.resourceBase64 == null))
        }
}
