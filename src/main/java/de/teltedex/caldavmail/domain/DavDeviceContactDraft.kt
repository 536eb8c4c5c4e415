/*
 * Stores a staged device contact as a tagged field list through CollectionFields and restores it.
 * A non-empty editorOperation selects a ten-field layout, otherwise nine fields are written.
 * decodeOrNull returns null for payloads of other record kinds but throws when a draft payload
 * breaks its field, phase or vCard rules.
 */
package de.teltedex.caldavmail.domain

/** Durable Card-owned staging state linking CardDAV identity to a local-contact operation. */
data class DavDeviceContactDraft(
  val bookId: String,
  val raw: String,
  val operationId: String,
  val phase: String,
  val proposedDigest: String,
  val observedDigest: String = "",
  val href: String = "",
  val etag: String = "",
  /** Optional editor intent operation that owns this rather than a CardDAV push. */
  val editorOperation: String = ""
) {
  /**
   * The tag ties the field count to the layout, so decode can tell whether index nine exists.
   */
  fun encode(): String =
    if (editorOperation.isNotEmpty()) CollectionFields.encode(
      "card-device-editor-v1", bookId, raw, operationId, phase, proposedDigest,
      observedDigest, href, etag, editorOperation)
    else CollectionFields.encode(
      "card-device-v1", bookId, raw, operationId, phase, proposedDigest,
      observedDigest, href, etag)

  companion object {
    fun decodeOrNull(payload: String): DavDeviceContactDraft? {
      val f = CollectionFields.decode(payload)
      // Payloads of other record kinds are not drafts; malformed drafts are rejected.
      if (f.firstOrNull() !in setOf("card-device-v1", "card-device-editor-v1")) return null
      require(
        ((f.size == 9 && f[0] == "card-device-v1") ||
          (f.size == 10 && f[0] == "card-device-editor-v1")) &&
          f[1].isNotBlank() && f[3].isNotBlank() && f[5].isNotBlank()
      )
      require(f[4] in setOf("STAGED", "BOUND", "ABSENT"))
      VCardDocument(f[2]).validate()
      // BOUND and ABSENT drafts need observedDigest and href, and BOUND also needs etag.
      require(f[4] == "STAGED" || (f[6].isNotBlank() && f[7].isNotBlank()))
      require(f[4] != "BOUND" || f[8].isNotBlank())
      val editor = f.getOrNull(9).orEmpty()
      if (editor.isNotEmpty()) {
        // The editor operation must be PREPARED, share this operationId, and reference an editor
        // push for the same book and proposed digest.
        val operation = DavDeviceOperation.decode(editor)
        require(
          operation.id == f[3] && operation.state == DavDeviceOperationState.PREPARED
        )
        val reference = DavDeviceContactPushReference.decode(
          operation.payloadReference
        )
        require(
          reference.sourceEditor && reference.bookId == f[1] &&
            reference.proposedCardDigest == f[5]
        )
      }
      return DavDeviceContactDraft(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], editor)
    }
  }
}
