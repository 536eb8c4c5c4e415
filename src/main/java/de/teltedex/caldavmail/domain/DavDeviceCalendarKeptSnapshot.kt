/*
 * Holds a checked record of one calendar resource as kept on the device side of a binding, and
 * turns it into a string and back using layered format tags. decode removes an outer v4, v3 or v2
 * envelope and passes the inner v1 payload to decodeLegacy, which builds and validates the
 * snapshot. decode then requires that re-encoding gives back exactly the input. encode always
 * calls validate first, and the presence flags and historicalMaster decide which envelope it
 * writes.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarKeptSnapshot(
  val source: DavDeviceSource,
  val bindingId: String,
  val generation: Long,
  val resourceId: String,
  val commonSignature: String,
  val calendarSignature: String,
  val localFrames: Map<String, String>,
  val remoteOriginal: CalendarOriginalReference,
  val remoteVersion: String,
  val localRevision: String,
  val participants: Set<String>,
  val schemaVersion: Int = 2,
  val localPresent: Boolean = true,
  val remotePresent: Boolean = true,
  val historicalMaster: String = "",
) {
  /**
   * True when either side is marked absent; when historicalMaster is empty, encode uses this to
   * pick the v3 envelope over v2.
   */
  val hasPresenceMetadata: Boolean
    get() = !localPresent || !remotePresent
  /**
   * Returns only the class name, replacing the data-class default that would print every field.
   */
  override fun toString(): String = "DavDeviceCalendarKeptSnapshot"

  /**
   * Throws IllegalArgumentException at the first failed check and has no other result.
   */
  fun validate() {
    require(schemaVersion in 1..2)
    source.validate()
    require(source.kind == DavDeviceKind.CALENDAR && bindingId.matches(keptUuid) && generation > 0)
    davDeviceCalendarMemberIdentity(source.collectionId, resourceId)
    require(commonSignature.matches(keptHash) && localRevision.matches(keptHash))
    remoteOriginal.validate()
    require(
      remoteOriginal.interpretationTimeZone.isNotBlank() &&
        calendarMailEtagIdentity(remoteVersion) != null,
    )
    require(participants.size <= 256)
    participants.forEach {
      require(it.isNotBlank())
      DavDeviceCalendarSetup(it).validate()
    }
    // A locally present snapshot needs at least one frame; an absent one may have none.
    require(
      (!localPresent || localFrames.isNotEmpty()) &&
        localFrames.size <= 100_000,
    )
    // One character budget across the signature, the history and every frame key and value, summed
    // as Long so a large map cannot overflow Int.
    require(
      (
        calendarSignature.length.toLong() + historicalMaster.length +
          localFrames.entries.sumOf { it.key.length.toLong() + it.value.length }
      ) <= 32_000_000,
    )
    // The decoded calendar row supplies the id that every frame's calendar_id must match.
    val calendar = DavDeviceCalendarRow.of(decodeDavCalendarValues(calendarSignature))
    require(
      calendar["cal_sync1"] == bindingId &&
        calendar["account_type"] == DAV_DEVICE_CALENDAR_ACCOUNT_TYPE,
    )
    // Starts at 1, and each frame adds itself plus its attendees, reminders and properties. For
    // example, two frames with 3 attendees each and nothing else give 1+4+4=9.
    var rows = 1L
    // add returns false on a repeat, so two frames with the same native id fail.
    val nativeIds = hashSetOf<Long?>()
    val frames = localFrames.mapValues { decodeDavCalendarKeptFrame(it.value) }
    // The master event is the only frame without an original_id.
    val master = frames.values.singleOrNull { it.values["original_id"].isNullOrEmpty() }
      ?.let { DavDeviceCalendarRow.of(it.values) }
    val history = historicalMaster.takeIf(String::isNotEmpty)?.let {
      DavDeviceCalendarRow.of(decodeDavCalendarKeptFrame(it).values)
    }
    // A history row is allowed only when the local copy is absent and no live master exists. It
    // must then point to the same calendar, binding and resource.
    require(
      history == null || (
        !localPresent &&
          master == null &&
          history["original_id"].isNullOrEmpty() &&
          history["calendar_id"] == calendar.id.toString() &&
          history["sync_data1"] == bindingId &&
          history["sync_data2"] == davCalendarResourceKey(resourceId)
        ),
    )
    // Any frames need a parent: the live master or, when absent locally, the history row.
    require(frames.isEmpty() || master != null || (!localPresent && history != null))
    val parent = master ?: history
    // The live master's deleted flag must match localPresent: "0" when present, "1" when absent.
    require(
      master == null || (
        master["sync_data1"] == bindingId &&
          master["deleted"] == if (localPresent) "0" else "1"
        ),
    )
    frames.forEach { (key, frame) ->
      require(key.isNotBlank())
      val row = DavDeviceCalendarRow.of(frame.values)
      require(nativeIds.add(row.id))
      require(
        row["calendar_id"] == calendar.id.toString() &&
          row["dirty"] in setOf("0", "1") &&
          row["deleted"] in setOf("0", "1") &&
          row["lastSynced"] == "0",
      )
      // Without a live master, every frame must be an exception of the history row. Its
      // original_id names that row's id, and it is not that row itself.
      if (master == null) {
        val originalId = row["original_id"]
        requireNotNull(history)
        require(
          originalId == history.id.toString() &&
            row.id != history.id,
        )
      }
      val storedOccurrence = row["sync_data1"]
      // A row without sync_data1 is native, and its map key must equal the occurrence key built
      // from the parent. deleted is forced to "0" first, so the key is the same whether or not the
      // row is deleted.
      if (storedOccurrence.isNullOrEmpty()) {
        requireNotNull(parent)
        require(
          davCalendarNativeOccurrenceKey(parent, 
            DavDeviceCalendarRow.of(row.values + ("deleted" to "0")),
          ) == key,
        )
      } else {
        // Synced rows must carry the binding, the resource key, their own frame key and the sync
        // id derived from all three.
        require(
          row["sync_data1"] == bindingId &&
            row["sync_data2"] == davCalendarResourceKey(resourceId) &&
            row["sync_data4"] == key &&
            row["_sync_id"] == davCalendarSyncId(bindingId, resourceId, key),
        )
      }
      rows += frame.attendees.size + 1L + frame.reminders.size + frame.properties.size
      require(rows <= 100_000)
    }
  }

  /**
   * Frame keys and participants are sorted, so the output does not depend on map or set order;
   * decode's round-trip comparison relies on this.
   */
  fun encode(): String {
    validate()
    val payload = CollectionFields.encode(
      "dav-calendar-kept-snapshot-v1", source.encode(),
      bindingId, generation.toString(), resourceId, commonSignature, calendarSignature,
      CollectionFields.encode(
        *localFrames.entries.sortedBy { it.key }
          .map { CollectionFields.encode(it.key, it.value) }.toTypedArray(),
      ), remoteOriginal.encode(), remoteVersion, localRevision,
      CollectionFields.encode(*participants.sorted().toTypedArray()),
    )
    require(payload.length <= 32_000_000)
    // The v1 payload is wrapped in a newer envelope only when the extra fields are needed.
    val fields = when {
      historicalMaster.isNotEmpty() -> arrayOf(
        "dav-calendar-kept-snapshot-v4",
        schemaVersion.toString(),
        if (localPresent) "1" else "0",
        if (remotePresent) "1" else "0",
        historicalMaster,
        payload,
      )
      hasPresenceMetadata -> arrayOf(
        "dav-calendar-kept-snapshot-v3",
        schemaVersion.toString(),
        if (localPresent) "1" else "0",
        if (remotePresent) "1" else "0",
        payload,
      )
      // With schema 1 and both sides present, the bare v1 payload is returned; schema 2 in that
      // case gets the v2 wrapper.
      schemaVersion == 1 -> return payload
      else -> arrayOf("dav-calendar-kept-snapshot-v2", payload)
    }
    val encoded = CollectionFields.encode(*fields)
    require(encoded.length <= 32_000_000)
    return encoded
  }

  companion object {
    fun decode(raw: String): DavDeviceCalendarKeptSnapshot {
      require(raw.length <= 32_000_000)
      val fields = CollectionFields.decode(raw)
      // fields[2] must be "0", because validate allows a history row only when localPresent is
      // false.
      if (fields.size == 6 && fields[0] == "dav-calendar-kept-snapshot-v4") {
        require(
          fields[1] in setOf("1", "2") &&
            fields[2] == "0" &&
            fields[3] in setOf("0", "1") &&
            fields[4].isNotEmpty(),
        )
        val decoded = decodeLegacy(
          fields[5],
          fields[1].toInt(),
          localPresent = false,
          remotePresent = fields[3] == "1",
          historicalMaster = fields[4],
        )
        // The round trip rejects any input that is not the exact encoding, such as unsorted frames
        // or a v3 envelope whose flags would have encoded as v2.
        require(decoded.encode() == raw)
        return decoded
      }
      if (fields.size == 5 && fields[0] == "dav-calendar-kept-snapshot-v3") {
        require(
          fields[1] in setOf("1", "2") &&
            fields[2] in setOf("0", "1") &&
            fields[3] in setOf("0", "1"),
        )
        val decoded = decodeLegacy(
          fields[4],
          fields[1].toInt(),
          fields[2] == "1",
          fields[3] == "1",
        )
        require(decoded.encode() == raw)
        return decoded
      }
      if (fields.size == 2 && fields[0] == "dav-calendar-kept-snapshot-v2") {
        require(CollectionFields.decode(fields[1]).firstOrNull() == "dav-calendar-kept-snapshot-v1")
        val decoded = decodeLegacy(fields[1], 2, true, true)
        require(decoded.encode() == raw)
        return decoded
      }
      // Input that matches no envelope is read as a bare v1 payload with schema 1 and both sides
      // present.
      val decoded = decodeLegacy(raw, 1, true, true)
      require(decoded.encode() == raw)
      return decoded
    }

    private fun decodeLegacy(
      raw: String,
      schemaVersion: Int,
      localPresent: Boolean,
      remotePresent: Boolean,
      historicalMaster: String = "",
    ): DavDeviceCalendarKeptSnapshot {
      val fields = CollectionFields.decode(raw)
      // Fields 1 to 11 follow the order encode writes; field 7 is a list of key/value pairs.
      require(fields.size == 12 && fields[0] == "dav-calendar-kept-snapshot-v1")
      val entries = CollectionFields.decode(fields[7]).map { CollectionFields.decode(it).also { e -> require(e.size == 2) } }
      // Duplicate frame keys are rejected here, since associate would otherwise keep only the last
      // one.
      require(entries.map { it[0] }.toSet().size == entries.size)
      val snapshot = DavDeviceCalendarKeptSnapshot(
        DavDeviceSource.decode(fields[1]), fields[2], fields[3].toLong(), fields[4], fields[5],
        fields[6], entries.associate { it[0] to it[1] },
        CalendarOriginalReference.decode(fields[8]), fields[9], fields[10],
        CollectionFields.decode(fields[11]).toSet(), schemaVersion, localPresent, remotePresent,
        historicalMaster,
      )
      snapshot.validate()
      return snapshot
    }
  }
}
