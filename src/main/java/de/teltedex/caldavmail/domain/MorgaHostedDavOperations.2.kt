/*
 * Builds and checks the JSON payload parts for calendar-event DAV operations, and decodes and
 * checks their receipts. Both builder extensions index the `calendar.event` changes by id and
 * validate every update against them, then write an id-sorted array, or nothing when the list is
 * empty. Deferred and reference updates must not share ids. The decoder turns a response object
 * into a receipt, and the validator compares its revisions with the expected DAV and sync
 * revisions and the submitted records.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal fun JsonObjectBuilder.putDeferredUpdates(
  collection: String,
  keepResources: List<MorgaDavReferenceUpdate>,
  deferredUpdates: List<MorgaDavDeferredUpdate>,
  changes: List<MorgaSyncChange>,
) {
  // The 10,000 cap covers both lists together, and no id may appear in both.
  require(keepResources.size + deferredUpdates.size <= 10_000)
  require(deferredUpdates.map(MorgaDavDeferredUpdate::id).distinct().size == deferredUpdates.size)
  require(keepResources.none { keep -> deferredUpdates.any { updated -> updated.id == keep.id } })
  // `associateBy` keeps the last change for a repeated id. A missing change yields null, which
  // fails the check below. For example, revision 5 with bound revision 3 needs a non-blank uri, a
  // positive resource revision and a change expecting revision 5.
  val desired = changes
    .filter { change -> change.type == "calendar.event" }
    .associateBy(MorgaSyncChange::id)
  // Either no resource is bound at all, or a distinct resource with positive revisions is bound.
  require(deferredUpdates.all { updated ->
    updated.id.isNotBlank() &&
      updated.revision >= 0L &&
      updated.boundRevision in 0..updated.revision &&
      ((updated.uri == null && updated.resourceRevision == 0L &&
        updated.boundRevision == 0L) ||
      (updated.uri?.isNotBlank() == true &&
      updated.uri != collection &&
      updated.resourceRevision > 0L && updated.boundRevision > 0L)) &&
      desired[updated.id]?.expectedRevision == updated.revision
  })
  if (deferredUpdates.isNotEmpty()) {
    put(
      "deferred_records",
      buildJsonArray {
        // Sorting by id makes the output order independent of the input order.
        deferredUpdates.sortedBy(MorgaDavDeferredUpdate::id).forEach { updated ->
          add(
            buildJsonObject {
              put("type", "calendar.event")
              put("id", updated.id)
              put("revision", updated.revision)
              // A missing uri is written as an explicit JSON null rather than being left out.
              put("uri", updated.uri?.let(::JsonPrimitive) ?: JsonNull)
              put("resource_revision", updated.resourceRevision)
              put("bound_revision", updated.boundRevision)
            },
          )
        }
      },
    )
  }
}

internal fun JsonObjectBuilder.putReferenceUpdates(
  collection: String,
  keepResources: List<MorgaDavReferenceUpdate>,
  changes: List<MorgaSyncChange>,
) {
  require(keepResources.size <= 10_000)
  require(keepResources.map(MorgaDavReferenceUpdate::id).distinct().size == keepResources.size)
  // Unlike deferred updates, a kept resource needs a positive revision and a change that is not
  // deleted.
  val desired = changes
    .filter { change -> change.type == "calendar.event" }
    .associateBy(MorgaSyncChange::id)
  // Either no resource is referenced, or a distinct resource with a positive revision is referenced.
  require(keepResources.all { keep ->
    keep.id.isNotBlank() &&
      keep.revision > 0L &&
      ((keep.uri == null && keep.resourceRevision == 0L) ||
      (keep.uri?.isNotBlank() == true &&
      keep.uri != collection &&
      keep.resourceRevision > 0L)) &&
      desired[keep.id]?.let { change -> !change.deleted && change.expectedRevision == keep.revision } == true
  })
  if (keepResources.isNotEmpty()) {
    put(
      "reference_records",
      buildJsonArray {
        keepResources.sortedBy(MorgaDavReferenceUpdate::id).forEach { keep ->
          add(
            buildJsonObject {
              put("type", "calendar.event")
              put("id", keep.id)
              put("revision", keep.revision)
              put("uri", keep.uri?.let(::JsonPrimitive) ?: JsonNull)
              put("resource_revision", keep.resourceRevision)
            },
          )
        }
      },
    )
  }
}

/**
 * For "receive" the DAV revision is read from `dav_revision`, and for any other action from
 * `revision`. A non-null `replayed` argument overrides the response's own flag.
 */
fun decodeMorgaDavOperationReceipt(
  root: JsonObject, action: String, replayed: Boolean? = null,
): MorgaDavOperationReceipt =
  MorgaDavOperationReceipt(
    davRevision = root.davRevision(if (action == "receive") "dav_revision" else "revision"),
    sync = morgaSyncApplyResult(
      applied = root.getValue("applied").jsonArray.map { encoded ->
        encoded.jsonObject.run { MorgaSyncAppliedRecord(davText("type"), davText("id"), davRevision("revision")) }
      },
      currentRevision = root.davRevision("current_revision"),
    ),
    replayed = replayed ?: root.davFlag("replayed"),
  )

fun validateMorgaDavReceipt(
  value: MorgaDavOperationReceipt,
  action: String,
  expectedDav: Long,
  expectedSync: Long,
  records: List<CollectionRecord>,
) {
  if (action == "empty_source") {
    // An empty source must report DAV revision 0 and still have records. The sync revision must
    // move past `expectedSync`, and each applied record must be newer: with `expectedSync` 7,
    // every revision must be at least 8.
    require(expectedDav == 0L && value.davRevision == 0L && records.isNotEmpty())
    require(value.sync.currentRevision > expectedSync && value.sync.applied.orEmpty().all { record -> record.revision > expectedSync })
  } else {
    // "receive" must echo `expectedDav` exactly, while other actions may report a higher revision.
    require(value.davRevision > 0L && value.davRevision >= expectedDav &&
      (action != "receive" || value.davRevision == expectedDav))
  }
  require(value.sync.currentRevision >= expectedSync)
  value.sync.validatedRevisions(records)
  // With no records, the sync revision must stay exactly at `expectedSync`.
  require(records.isNotEmpty() || value.sync.currentRevision == expectedSync)
}
