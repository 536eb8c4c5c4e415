/*
 * Fetches the list of a team calendar's resources from the dav-sync endpoint one page at a time
 * and checks every page against a snapshot the caller already holds. current sends the URI of the
 * last resource received as the cursor and asks for up to 100 resources per page. A page is
 * rejected through require if its collection, epoch, team, team revision, key epoch, buffer
 * revision or rotation flag differ from the snapshot, or if its DAV revision differs from the
 * first page's. resource then loads one listed resource body through MorgaHostedDavResources.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class MorgaHostedDavTeamResources(
    private val http: MorgaHostedDavHttp,
    private val collection: String,
    private val epoch: Long,
    private val team: String,
) {
    suspend fun current(snapshot: MorgaDavTeamSnapshot): List<MorgaDavTeamResource> {
        // The snapshot must match the collection, epoch and team this instance was built with,
        // otherwise require throws before any request is sent.
        require(snapshot.collectionId == collection && snapshot.davEpoch == epoch && snapshot.teamId == team)
        val result = mutableListOf<MorgaDavTeamResource>()
        // The cursor starts empty and then holds the last URI received; expected stays null until
        // the first page reports its current_revision.
        var after = ""; var expected: Long? = null
        // Pages through the team state, pinning later pages to the DAV revision reported by the first one.
        do {
            val query = mutableMapOf(
                "view" to "team_state", "collection_id" to collection, "epoch" to epoch.toString(),
                "after_uri" to after, "limit" to "100",
                "expected_team_revision" to snapshot.revision.toString(),
                "expected_team_key_epoch" to snapshot.keyEpoch.toString(),
                "expected_buffer_revision" to snapshot.bufferRevision.toString(),
            )
            expected?.let { query["expected_dav_revision"] = it.toString() }
            // The lambda checks the decoded page, and the Triple it returns becomes page.
            val page = http.request(MorgaDavRequest("GET", "dav-sync.php", query)) { value ->
                require(davText(value, "collection_id") == collection &&
                    davRevision(value, "epoch") == epoch &&
                    davText(value, "team_calendar_id") == team)
                require(davRevision(value, "team_revision") == snapshot.revision &&
                    davRevision(value, "team_key_epoch") == snapshot.keyEpoch &&
                    davRevision(value, "shared_buffer_revision") == snapshot.bufferRevision &&
                    davFlag(value, "rotation_required") == snapshot.rotationRequired)
                val reported = davRevision(value, "current_revision")
                // On the first page any revision is accepted; after that, a revision change in the
                // middle of the listing fails the whole call.
                require(expected == null || expected == reported)
                val values = value.getValue("resources").jsonArray.map { item ->
                    val resource = item.jsonObject; val resourceRevision = davRevision(resource, "revision")
                    // For example, a reported revision of 7 allows resource revisions 1 to 7.
                    require(resourceRevision in 1..reported)
                    val records = resource.getValue("records").jsonArray.map { binding ->
                        val membership = binding.jsonObject
                        // Each binding must not be the team itself. Its bound revision and bound
                        // key epoch may not run ahead of its current ones, and those may not
                        // exceed the snapshot. Its resource revision may not exceed the resource's
                        // revision.
                        MorgaDavTeamBinding(
                            davText(membership, "id"), davRevision(membership, "bound_revision"),
                            davRevision(membership, "bound_key_epoch"),
                            davRevision(membership, "current_revision"),
                            davRevision(membership, "current_key_epoch"),
                            davRevision(membership, "resource_revision"),
                            membership.getValue("format_version").jsonPrimitive.int,
                            davFlag(membership, "deleted"),
                        ).also { item ->
                            require(item.id != team && item.boundRevision in 1..item.revision &&
                                item.revision <= snapshot.revision &&
                                item.boundEpoch in 1..item.keyEpoch && item.keyEpoch <= snapshot.keyEpoch &&
                                item.resourceRevision in 0..resourceRevision &&
                                item.formatVersion in 1..65_535)
                        }
                    }
                    require(records.size <= 10_000 && records.map { it.id }.distinct().size == records.size)
                    val accepted = resource["accepted_revision"]?.jsonPrimitive?.long
                    // The accepted revision is optional; when present it must cover every binding,
                    // so an accepted revision of 4 rejects a binding whose resource_revision is 5.
                    require(accepted == null || (accepted in 0..resourceRevision &&
                        records.all { it.resourceRevision <= accepted }))
                    MorgaDavTeamResource(
                        davText(resource, "uri"), resourceRevision, davFlag(resource, "deleted"),
                        davFlag(resource, "pending"), records, accepted,
                    )
                }
                // URIs must be unique and sort after the cursor, so a page can neither repeat
                // entries nor move backwards.
                require(values.size <= 100 && values.map { it.uri }.distinct().size == values.size &&
                    values.all { it.uri > after })
                val hasMore = davFlag(value, "has_more")
                val next = davText(value, "next_after"); val last = values.lastOrNull()?.uri ?: after
                // next_after must equal this page's last URI, or the old cursor when the page is
                // empty, and a page that claims more results must contain some, so the loop cannot
                // spin on one cursor.
                require(next == last && (!hasMore || values.isNotEmpty()))
                Triple(values, hasMore, reported)
            }
            result += page.first
            // The cross-page check caps the total at 100,000 resources and rejects a URI that
            // appears on two pages.
            require(result.size <= 100_000 && result.map { it.uri }.distinct().size == result.size)
            expected = page.third
            after = page.first.lastOrNull()?.uri ?: after
        } while (page.second)
        return result
    }

    suspend fun resource(state: MorgaDavTeamResource): MorgaDavRawResource {
        val normal = MorgaHostedDavResources(http, collection, epoch)
        // The body is loaded at the exact listed revision and rejected if its deleted flag
        // disagrees with the list entry.
        return normal.resource(state.uri, state.revision).also { require(it.deleted == state.deleted) }
    }
}
