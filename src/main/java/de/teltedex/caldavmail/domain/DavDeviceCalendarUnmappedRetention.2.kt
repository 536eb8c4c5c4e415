/*
 * Checks and applies administrator-confirmed decisions to keep calendar items that have no
 * mapping. The payload function decodes a retention operation and checks it against its parent
 * connection-review operation and that review's direction payload. The transition check accepts a
 * binding change only when it appends exactly one such operation and raises the revision by one,
 * with nothing else changed. The last function replays every retention, keeps the newest per
 * native master or remote member, and sorts current rows and resources into retained or changed
 * sets.
 */
package de.teltedex.caldavmail.domain

internal fun davCalendarUnmappedRetentionPayload(
  binding: DavDeviceBinding,
  operation: DavDeviceOperation,
): DavCalendarUnmappedRetention {
  // Only a confirmed, administrator-originated retention on a calendar binding gets past this;
  // anything else throws IllegalArgumentException.
  require(
    binding.source.kind == DavDeviceKind.CALENDAR &&
      operation.kind == DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED &&
      operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
      operation.state == DavDeviceOperationState.CONFIRMED,
  )
  val payload = DavCalendarUnmappedRetention.decode(operation.payloadReference)
  // single throws unless exactly one operation in the binding carries the review parent id.
  val parent = binding.operations.single { it.id == payload.reviewParentId }
  require(
    payload.source == binding.source &&
      operation.entityKey == payload.entityKey &&
      isCalendarConnectionReview(parent) &&
      parent.generation == operation.generation,
  )
  val direction = DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
  require(direction.source == binding.source && direction.principalUrl == payload.principalUrl)
  // The parent direction must describe a reconnect; a null reconnect throws NullPointerException
  // here.
  require(direction.reconnect!!.targetAccountKey == payload.accountKey)
  return payload
}

internal fun davCalendarUnmappedRetentionTransition(
  before: DavDeviceBinding,
  after: DavDeviceBinding,
): Boolean =
  runCatching {
    // Exactly one operation id must be new; zero or several make single throw, and runCatching
    // turns that and every failed require into false.
    val added = after.operations.filter { next ->
      before.operations.none { it.id == next.id }
    }.single()
    val payload = davCalendarUnmappedRetentionPayload(after, added)
    val owner = before.calendarConnectionReview()
    require(
      owner?.id == payload.reviewParentId &&
        added.generation == before.generation &&
        added.expectedProviderVersion.isNotBlank() &&
        added.expectedRemoteVersion.isNotBlank() &&
        payload.accountKey == before.calendarConnectionSource().accountKey,
    )
    val provider = before.provider
    // The binding's provider calendar must be the calendar whose id is rebuilt from the payload's
    // stored signature.
    require(
      provider != null &&
        provider.calendarId ==
          DavDeviceCalendarRow.of(decodeDavCalendarValues(payload.calendarSignature)).id,
    )
    // A non-empty resourceId marks a remote member, which must be neither mapped nor kept. An
    // empty one marks native rows, which must be neither mapped nor managed.
    if (payload.resourceId.isNotEmpty()) {
      require(
        before.mappings.none { it.resourceId == payload.resourceId } &&
          before.calendarKeeps.none { it.snapshot.resourceId == payload.resourceId },
      )
    } else {
      require(
        before.mappings.none { it.providerId in payload.nativeFrames } &&
          davCalendarManagedNativeIds(before).none { it in payload.nativeFrames },
      )
    }
    // Beyond the appended operation, every field must match before, with revision raised by one:
    // before at 7 needs after at 8.
    after == before.copy(
      revision = before.revision + 1,
      operations = before.operations + added,
    )
  }.getOrDefault(false)

private fun davCalendarUnmappedRetainedMember(
  binding: DavDeviceBinding,
  href: String,
): String = davDeviceCalendarMemberIdentity(binding.source.collectionId, href)

internal suspend fun davCalendarUnmappedRetained(
  binding: DavDeviceBinding,
  inventory: DavDeviceCalendarInventory,
  remote: DavDeviceCalendarSourceInventory,
  principal: CalendarPrincipalIdentity,
  originals: CalendarOriginalDocuments,
  accountKey: String = binding.calendarConnectionSource().accountKey,
): DavCalendarUnmappedRetained {
  // Only the latest decision per native master or remote member counts.
  val latest = binding.operations
    .filter { it.kind == DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED }
    .map { davCalendarUnmappedRetentionPayload(binding, it) }
    .groupBy { payload ->
      if (payload.resourceId.isEmpty()) {
        "native:" + payload.masterId
      } else {
        "remote:" + davCalendarUnmappedRetainedMember(
          binding,
          payload.resourceId,
        )
      }
    }
    .map { (_, decisions) -> decisions.last() }
  val remoteRetained = linkedSetOf<String>()
  val nativeRetained = linkedSetOf<String>()
  val remoteChanged = linkedSetOf<String>()
  val nativeChanged = linkedSetOf<String>()
  val managedNative = davCalendarManagedNativeIds(binding)
  // These fields are removed from both sides of the calendar comparison, so a change in access
  // level alone still counts as the same calendar.
  val accessLevelOnlyFields = setOf(
    "calendar_access_level",
    "cal_sync2",
    "cal_sync3",
  )
  // Participants and mailbox addresses are compared as lowercase sets, so case, order and
  // duplicates do not matter.
  latest.forEach { payload ->
    val sameOwnerAndCalendar =
      payload.accountKey == accountKey && payload.principalUrl == principal.principalUrl &&
        payload.participants.map(String::lowercase).toSet() ==
          principal.mailboxAddresses.map(String::lowercase).toSet() &&
        DavDeviceCalendarRow.of(decodeDavCalendarValues(payload.calendarSignature))
          .values.minus(accessLevelOnlyFields) ==
          inventory.calendar.values.minus(accessLevelOnlyFields)
    if (payload.resourceId.isEmpty()) {
      val rows = inventory.events.filter {
        payload.nativeFrames.containsKey(it.id.toString()) ||
          it.get("original_id") == payload.masterId
      }
      // If any matched row has a managed native id, the whole decision is skipped and lands in
      // neither set.
      if (rows.isNotEmpty() && rows.none { it.id.toString() in managedNative }) {
        val current = rows.associate {
          it.id.toString() to encodeDavCalendarKeptFrame(
            davCalendarKeptFrame(inventory, it),
          )
        }
        // Keys are row ids, so a row added to or removed from the series, or any changed frame,
        // makes the rows count as changed.
        if (sameOwnerAndCalendar && current == payload.nativeFrames) {
          nativeRetained += rows.map { it.id.toString() }
        } else {
          nativeChanged += rows.map { it.id.toString() }
        }
      }
      return@forEach
    }
    // A member that has been mapped since the decision is ignored.
    if (binding.mappings.any {
        davCalendarUnmappedRetainedMember(binding, it.resourceId) ==
          davCalendarUnmappedRetainedMember(binding, payload.resourceId)
      }
    ) {
      return@forEach
    }
    // If no resource, or more than one, matches the member identity, the decision is skipped.
    val current = remote.resources.singleOrNull {
      davCalendarUnmappedRetainedMember(binding, it.href) ==
        davCalendarUnmappedRetainedMember(binding, payload.resourceId)
    } ?: return@forEach
    val currentVersion = calendarMailEtagIdentity(current.etag) ==
      calendarMailEtagIdentity(payload.remoteVersion)
    // Because of &&, the stored original is loaded only when owner, calendar and etag all match. A
    // null original reference then throws from requireNotNull.
    val unchanged = sameOwnerAndCalendar && currentVersion &&
      originals.load(requireNotNull(payload.original)).text == current.icalendar
    if (unchanged) {
      remoteRetained += current.href
    } else {
      remoteChanged += current.href
    }
  }
  return DavCalendarUnmappedRetained(
    remote = remoteRetained,
    native = nativeRetained,
    changedRemote = remoteChanged,
    changedNative = nativeChanged,
  )
}
