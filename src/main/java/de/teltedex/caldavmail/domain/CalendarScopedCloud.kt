/*
 * Merges one page of cloud calendar records into the local event store snapshot and returns the
 * new snapshot together with the set of original scopes it replaced. A full private-calendar page
 * is checked first. Any echo of our own publication is then acknowledged against the reviewed
 * choices. A revision guard decides whether the original cohort really changed, and the remaining
 * records pass through the generic per-record path. Finally, conflicts whose local resolution was
 * already reviewed are settled in favour of the local side.
 */
package de.teltedex.caldavmail.domain

internal suspend fun CalendarOriginalDocuments.prepareCalendarCloudRecords(
  current: CalendarEventStoreSnapshot, records: List<CollectionPageRecord>, revision: Long,
): CalendarOriginalStreamPlan {
  // A single format-2 record sends the whole list to the original-stream path, so mixed pages
  // never reach the per-record loop below.
  if (records.any { it.remote.formatVersion == 2 }) {
    return prepareOriginalStream(current, records, revision)
  }
  var snapshot = current
  for (record in records) {
    snapshot = when (record.type) {
      "calendar.event" -> snapshot.receiveCalendarCloudEvent(record.id, record.remote)
      "calendar.source" -> snapshot.receiveCalendarCloudDefinition(record.id, record.remote)
      else -> error("Unbekannter Kalenderdatensatz.")
    }
  }
  // Records are folded in list order, so a later record sees the state left by earlier ones; this
  // path never reports replaced scopes.
  return CalendarOriginalStreamPlan(snapshot.copy(syncRevision = revision), emptySet())
}

internal suspend fun CalendarOriginalDocuments.prepareScopedCalendarCloud(
  current: CalendarEventStoreSnapshot,
  calendarId: String,
  userId: String,
  records: List<CollectionPageRecord>,
  revision: Long,
  remoteChoices: Map<Pair<String, String>, Pair<Long, Long>> = emptyMap(),
  ownPublicationEcho: Boolean = false,
  forceOriginalCohort: Boolean = false,
): CalendarOriginalStreamPlan {
  // A snapshot that has no cloud user yet may be bound to any non-blank user; one that has a user
  // accepts only that same user.
  require(userId.isNotBlank() && (current.cloudUserId.isBlank() || current.cloudUserId == userId))
  require(calendarId.isNotBlank() && revision >= current.syncRevision)
  val sourceId = morgaCalendarSourceId(calendarId)
  // Each (type, id) pair may appear only once, because later steps index records by that pair.
  require(records.size <= 100_000 &&
    records.map { it.type to it.id }.distinct().size == records.size)
  require(records.count { it.type == "calendar.source" && it.id == calendarId } == 1) {
    "Der vollständige private Kalenderbestand benötigt seine Quellenfassung."
  }
  val local = current.records.associateBy { it.recordId }
  records.forEach { record ->
    require(record.remote.revision in 1L..revision && record.remote.formatVersion in 1..2)
    if (record.type == "calendar.source") {
      /**
       * The source record is only checked for its id, so it skips the event checks below.
       */
      require(record.id == calendarId); return@forEach
    }
    check(record.type == "calendar.event") { "Unbekannter Kalenderdatensatz." }
    // An event that already exists locally must belong to this calendar's source and be of local
    // origin.
    local[record.id]?.let { require(it.sourceId == sourceId && it.event.origin == CalendarEventOrigin.MORGA_LOCAL) }
    if (!record.remote.deleted) {
      val decoded = CalendarEventStoreCodec.decodeRecord(
        record.remote.payload, record.remote.revision, deleted = false,
      )
      require(decoded.recordId == record.id && decoded.sourceId == sourceId &&
        decoded.event.calendarId == sourceId && decoded.event.origin == CalendarEventOrigin.MORGA_LOCAL)
      // A decoded original is present exactly when the record is format 2.
      require((decoded.original != null) == (record.remote.formatVersion == 2))
    }
  }
  // Each stamp is read as (chosen local version, reviewed remote revision); see
  // keepsLocalCalendarResolution.
  require(remoteChoices.all { (identity, stamp) ->
    identity.first in setOf("calendar.source", "calendar.event") && stamp.first > 0L && stamp.second > 0L
  })
  var base = current
  // An echo of our own publication is acknowledged first unless every choice already matches the local versions.
  if (ownPublicationEcho && remoteChoices.any { (identity, stamp) ->
      val localVersion = if (identity.first == "calendar.source") {
        (current.calendars + current.calendarTombstones)
          .singleOrNull { it.id == identity.second }?.version
      } else {
        // An event missing locally matches only a stamp of (1, x) whose incoming record is
        // deleted; in every other case the null version differs from the stamp and starts an
        // acknowledgement.
        local[identity.second]?.localVersion ?: records.singleOrNull {
          it.type == identity.first && it.id == identity.second
        }?.takeIf { stamp.first == 1L }?.let { if (it.remote.deleted) 1L else null }
      }
      localVersion != stamp.first
    }) {
    val byIdentity = records.associateBy { it.type to it.id }
    remoteChoices.forEach { (identity, stamp) ->
      val remote = checkNotNull(byIdentity[identity]) {
        "Die bestätigte Kalenderfassung fehlt."
      }
      val acknowledged = CollectionRecord(
        identity.first, identity.second, "", version = stamp.first,
        minimumFormatVersion = remote.remote.formatVersion,
      )
      base = if (identity.first == "calendar.source") {
        base.acknowledgeCalendarCloudSource(acknowledged, stamp.second)
      } else {
        var staged = base
        // An event unknown locally is staged from the remote payload as a dirty deletion one
        // version above the stamp, so that the acknowledgement finds a row to settle.
        if (staged.records.none { it.recordId == identity.second } && !remote.remote.deleted) {
          // Guards the stamp.first + 1 below against overflow.
          require(stamp.first < Long.MAX_VALUE)
          val decoded = CalendarEventStoreCodec.decodeRecord(
            remote.remote.payload, stamp.second, deleted = false,
          )
          staged = staged.copy(records = staged.records + decoded.copy(
            dirty = true, deleted = true, localVersion = stamp.first + 1L,
          ))
        }
        staged.acknowledgeCalendarCloudEvent(acknowledged, stamp.second)
      }
    }
  }
  // The guard is built from the acknowledged base, so versions confirmed above count as already
  // known.
  val guard = CalendarRemoteRevisionGuard(base)
  val sourcePayloads = records.filter { it.type == "calendar.source" && it.remote.formatVersion == 2 && !it.remote.deleted }
    .map { CalendarOriginalSourcePayload.decode(it.id, it.remote.payload, it.remote.revision) }
  val eventPayloads = records.filter { it.type == "calendar.event" && it.remote.formatVersion == 2 && !it.remote.deleted }
    .map { CalendarEventStoreCodec.decodeRecord(it.remote.payload, it.remote.revision, deleted = false) }
  // Format-2 events need a format-2 source in the same page, and they may not arrive next to a
  // deleted format-2 source.
  require(eventPayloads.isEmpty() || sourcePayloads.isNotEmpty())
  if (sourcePayloads.isNotEmpty()) validateSourceCohort(sourcePayloads, eventPayloads)
  require(eventPayloads.isEmpty() || records.none { it.type == "calendar.source" && it.remote.formatVersion == 2 && it.remote.deleted })
  sourcePayloads.forEach(guard::source)
  records.forEach { record ->
    when {
      record.type == "calendar.event" -> guard.event(record.id, record.remote)
      record.remote.formatVersion == 2 && record.remote.deleted ->
        guard.sourceDeletion(CalendarOriginalConflictDeletion(record.id, record.remote.revision))
    }
  }
  // The cohort counts as changed when any format-2 record carries a revision other than the one
  // the guard knows, or when the caller forces it.
  val changedOriginal = forceOriginalCohort ||
    records.any { it.remote.formatVersion == 2 && it.remote.revision != guard.knownRevision(it.type, it.id) }
  // Stripping unchanged format-2 records keeps prepareCalendarCloudRecords on its per-record path
  // instead of rebuilding the original stream.
  val deltaRecords = if (changedOriginal) records else records.filter { it.remote.formatVersion != 2 }
  val plan = prepareCalendarCloudRecords(base, deltaRecords, revision)
  var next = plan.snapshot
  val replaced = plan.replacedScopes.toMutableSet()
  val futureByKey = records.associateBy { it.type to it.id }
  // Only conflicts scoped to exactly this calendar are considered for local resolution.
  next.originalSourceConflicts
    .filter { it.sourceIds == setOf(calendarId) }
    .forEach { conflict ->
      val view = conflict.view()
      val affected = view.affectedLocalRecordIds(current.records)
      val accepted = current.records.filter { it.recordId in affected && (it.dirty || it.conflict != null) }
      val acceptedSources = (current.calendars + current.calendarTombstones)
        .filter { it.id == calendarId && it.dirty }
      // Every dirty or conflicted affected event and every dirty source must have a matching
      // reviewed choice, and no local conflict may be newer than the incoming revision.
      val reviewedLocally = accepted.all { record ->
        keepsLocalCalendarResolution(
          remoteChoices, futureByKey, "calendar.event", record.recordId, record.localVersion,
        ) &&
          (record.conflict?.revision ?: 0L) <=
          (futureByKey["calendar.event" to record.recordId]?.remote?.revision ?: 0L)
      } &&
        acceptedSources.all { source ->
          keepsLocalCalendarResolution(remoteChoices, futureByKey, "calendar.source", source.id, source.version)
        }
      // Every source, event and deletion in the conflict view must also match the incoming page
      // revision for revision before the cohort is kept local.
      if (reviewedLocally &&
        view.sourceRevisions.all { (id, remoteRevision) ->
          val source = (current.calendars + current.calendarTombstones).singleOrNull { it.id == id }
          source != null &&
            keepsLocalCalendarResolution(remoteChoices, futureByKey, "calendar.source", id, source.version) &&
            futureByKey["calendar.source" to id]?.remote?.revision == remoteRevision
        } &&
        view.records.all { row ->
          futureByKey["calendar.event" to row.recordId]?.remote?.revision == row.remoteRevision
        } &&
        view.deletions.all { deletion ->
          futureByKey["calendar.event" to deletion.id]?.remote
            ?.let { it.deleted && it.revision == deletion.remote.revision } == true
        }) {
        next = next.resolveOriginalSourceCohort(conflict, useRemote = false, now = currentMorgaEpochMillis())
        replaced += view.originalScopes
      }
    }
  // Format-1 events carry no cohort, so their conflicts are settled one by one.
  records.filter { it.type == "calendar.event" && it.remote.formatVersion == 1 }
    .forEach { record ->
      val beforeRecord = local[record.id]
      if (beforeRecord != null) {
        val row = next.records.singleOrNull { it.recordId == record.id }
        // The choice is checked against the local version from before this page, and the row's
        // conflict must equal the incoming remote exactly.
        if (row != null && keepsLocalCalendarResolution(
            remoteChoices, futureByKey, record.type, record.id, beforeRecord.localVersion,
          ) &&
          row.conflict == record.remote && next.originalSourceConflicts.none { conflict ->
            conflict.view().affectedLocalRecordIds(next.records).contains(record.id)
          }) {
          next = resolveCalendarConflict(next, row, useRemote = false)
        }
      }
    }
  // The returned snapshot keeps the caller's old syncRevision rather than the page revision, and
  // it records the user.
  return CalendarOriginalStreamPlan(
    next.copy(syncRevision = current.syncRevision, cloudUserId = userId),
    replaced,
  )
}

// True when the chosen local version matches and the incoming record carries exactly the reviewed remote revision.
private fun keepsLocalCalendarResolution(
  remote: Map<Pair<String, String>, Pair<Long, Long>>,
  future: Map<Pair<String, String>, CollectionPageRecord>,
  type: String,
  id: String,
  localVersion: Long,
): Boolean {
  val identity = type to id
  // A record without a reviewed choice is never kept local.
  val stamp = remote[identity] ?: return false
  if (stamp.first != localVersion) return false
  // A choice whose record is absent from the incoming page yields false.
  return future[identity]?.remote?.revision == stamp.second
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("prepareCalendarCloudRecordsOf")
internal suspend fun prepareCalendarCloudRecords(originals: CalendarOriginalDocuments, current: CalendarEventStoreSnapshot, records: List<CollectionPageRecord>, revision: Long): CalendarOriginalStreamPlan =
    originals.prepareCalendarCloudRecords(current, records, revision)
