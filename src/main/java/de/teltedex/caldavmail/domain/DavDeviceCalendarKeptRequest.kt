/*
 * Holds a persisted request for a kept calendar snapshot, which can be checked against its binding
 * and turned into versioned field lists. validate ties the request to the binding's id, source and
 * generation, and uses validateState for the state rules. It then checks each retained echo
 * operation against the request's state. encode picks the smallest tag that fits the populated
 * fields, from v1 up to v4, and wraps the result in v5 when echo ids are present. decode reverses
 * this and rejects any input whose re-encoding differs from the raw text.
 */
package de.teltedex.caldavmail.domain

/**
 * The defaults describe a freshly prepared request with no progress, which is exactly what the v1
 * encoding can hold.
 */
data class DavDeviceCalendarKeptRequest(
    val id: String,
    val snapshot: DavDeviceCalendarKeptSnapshot,
    val state: DavDeviceOperationState = DavDeviceOperationState.PREPARED,
    val nativeVersion: String = "",
    val confirmedVersion: String = "",
    val errorKey: String = "",
    val completedTransfers: List<String> = emptyList(),
    val nativeStep: DavDeviceCalendarKeptNativeStep? = null,
    val nativeReminderIds: Map<String, String> = emptyMap(),
    val retainedEchoIds: List<String> = emptyList(),
) {
  fun validate(binding: DavDeviceBinding) {
    require(keptUuid.matches(id))
    snapshot.validate()
    // The snapshot must come from this binding and source, and its generation may not be newer
    // than the binding's.
    require(snapshot.bindingId == binding.id && snapshot.source == binding.source && snapshot.generation <= binding.generation)
    validateState()
    validateDavCalendarReminderIdentities(snapshot, nativeReminderIds)
    require(
        completedTransfers.size <= 100_000 && completedTransfers.distinct().size == completedTransfers.size &&
            completedTransfers.all { keptUuid.matches(it) },
    )
    require(
        retainedEchoIds.size <= 100_000 && retainedEchoIds.distinct().size == retainedEchoIds.size &&
            retainedEchoIds.all { keptUuid.matches(it) },
    )
    // single throws unless exactly one binding operation has the echo id. That operation must
    // target this snapshot's resource key and be known not to have executed.
    retainedEchoIds.forEach { echoId ->
        val operation = binding.operations.single { it.id == echoId }
        require(
            operation.entityKey == davCalendarResourceKey(snapshot.resourceId) &&
                davCalendarEchoKnownNonexecution(binding, operation),
        )
        val marker = DavDeviceCalendarWritePayload.decode(operation.payloadReference).retainedByRequestId
        // Once the request is CONFIRMED, each echo payload must be marked with this request id.
        // Before that, the marker must be empty and the operation still unsettled.
        require(
            if (state == DavDeviceOperationState.CONFIRMED) {
                marker == id
            } else {
                marker.isEmpty() && !davCalendarEchoSettled(binding, operation)
            },
        )
    }
    nativeStep?.validate(this, binding)
  }

  private fun validateState() {
    require(
        state in
            setOf(
                DavDeviceOperationState.PREPARED,
                DavDeviceOperationState.DISPATCHING,
                DavDeviceOperationState.CONFIRMED,
                DavDeviceOperationState.NOT_APPLIED,
            ),
    )
    // A PREPARED request carries no versions and no error. Every later state must have a
    // keptHash-shaped nativeVersion.
    if (state == DavDeviceOperationState.PREPARED) {
      require(nativeVersion.isEmpty() && confirmedVersion.isEmpty() && errorKey.isEmpty())
    } else {
      require(keptHash.matches(nativeVersion))
    }
    if (state == DavDeviceOperationState.CONFIRMED) {
      require(keptHash.matches(confirmedVersion))
    } else {
      require(confirmedVersion.isEmpty())
    }
    // The error key is present only in NOT_APPLIED and must be "device.calendar." followed by 1 to
    // 160 lowercase letters, digits, underscores or dots.
    if (state == DavDeviceOperationState.NOT_APPLIED) {
      require(errorKey.matches(Regex("device\\.calendar\\.[a-z0-9_.]{1,160}")))
    } else {
      require(errorKey.isEmpty())
    }
  }

  fun encode(): String {
    if (retainedEchoIds.isNotEmpty()) {
      require(
          retainedEchoIds.size <= 100_000 && retainedEchoIds.distinct().size == retainedEchoIds.size &&
              retainedEchoIds.all { keptUuid.matches(it) },
      )
      // The inner record is this request with the echo ids cleared, so it always encodes as v1 to
      // v4 and the nesting never goes deeper than one level.
      val encoded =
          CollectionFields.encode(
              "dav-calendar-kept-request-v5",
              copy(retainedEchoIds = emptyList()).encode(),
              CollectionFields.encode(*retainedEchoIds.toTypedArray()),
          )
      // This limit matches the input limit in decode, so any accepted encoding can be decoded
      // again.
      require(encoded.length <= 32_000_000)
      return encoded
    }
    require(keptUuid.matches(id))
    validateState()
    validateDavCalendarReminderIdentities(snapshot, nativeReminderIds)
    val common =
        listOf(id, snapshot.encode(), state.name, nativeVersion, confirmedVersion, errorKey)
    // Reminder ids force v4 even when the other fields are empty. For example, a PREPARED request
    // with nothing else set becomes v1 with 3 fields, while the same request in CONFIRMED becomes
    // v2 with 7 fields.
    return if (nativeReminderIds.isNotEmpty()) {
      CollectionFields.encode(
          "dav-calendar-kept-request-v4",
          *common.toTypedArray(),
          CollectionFields.encode(*completedTransfers.toTypedArray()),
          nativeStep?.encode().orEmpty(),
          encodeDavCalendarKeptFrames(nativeReminderIds),
      )
    } else if (completedTransfers.isEmpty() && nativeStep == null) {
      if (state == DavDeviceOperationState.PREPARED) {
        CollectionFields.encode("dav-calendar-kept-request-v1", id, snapshot.encode())
      } else {
        CollectionFields.encode("dav-calendar-kept-request-v2", *common.toTypedArray())
      }
    } else {
      CollectionFields.encode(
          "dav-calendar-kept-request-v3",
          *common.toTypedArray(),
          CollectionFields.encode(*completedTransfers.toTypedArray()),
          nativeStep?.encode().orEmpty(),
      )
    }
  }

  /**
   * Returns only the class name, so ids and snapshot contents never appear in string output.
   */
  override fun toString(): String = "DavDeviceCalendarKeptRequest"

  companion object {
    fun decode(raw: String): DavDeviceCalendarKeptRequest {
      require(raw.length <= 32_000_000)
      val fields = CollectionFields.decode(raw)
      if (fields.size == 3 && fields[0] == "dav-calendar-kept-request-v5") {
        // The inner record must carry a v1 to v4 tag, so a v5 inside a v5 is rejected.
        require(CollectionFields.decode(fields[1]).firstOrNull() in (1..4).map { "dav-calendar-kept-request-v$it" })
        return decode(fields[1]).copy(retainedEchoIds = CollectionFields.decode(fields[2])).also {
          // The round-trip check rejects non-canonical text. For example, v5 with an empty echo
          // list fails, because that request re-encodes without the wrapper.
          require(it.encode() == raw)
        }
      }
      val v4 = fields.firstOrNull() == "dav-calendar-kept-request-v4"
      val v3 = fields.firstOrNull() == "dav-calendar-kept-request-v3"
      // v2, v3 and v4 all carry the state and version fields
      val current = v3 || v4 || fields.firstOrNull() == "dav-calendar-kept-request-v2"
      // Each tag has a fixed field count: v4 has 10, v3 has 9, v2 has 7 and v1 has 3.
      require((v4 && fields.size == 10) || (v3 && fields.size == 9) || (!v3 && !v4 && current && fields.size == 7) ||
          (fields.firstOrNull() == "dav-calendar-kept-request-v1" && fields.size == 3),
      )
      // For v1, the fields that are absent fall back to PREPARED and empty values. The round trip
      // again rejects, for example, a v3 record that should have been written as v1 or v2.
      return DavDeviceCalendarKeptRequest(
              id = fields[1],
              snapshot = DavDeviceCalendarKeptSnapshot.decode(fields[2]),
              state = if (current) DavDeviceOperationState.valueOf(fields[3]) else DavDeviceOperationState.PREPARED,
              nativeVersion = if (current) fields[4] else "",
              confirmedVersion = if (current) fields[5] else "",
              errorKey = if (current) fields[6] else "",
              completedTransfers =
                  if (v3 || v4) CollectionFields.decode(fields[7]) else emptyList(),
              nativeStep =
                  if ((v3 || v4) && fields[8].isNotEmpty()) {
                    DavDeviceCalendarKeptNativeStep.decode(fields[8])
                  } else {
                    null
                  },
              nativeReminderIds = if (v4) decodeDavCalendarKeptFrames(fields[9]) else emptyMap(),
          )
          .also { require(it.encode() == raw) }
    }
  }
}
