/*
 * Describes one journaled DAV operation for a collection and checks its shape before it is used.
 * validate splits on team: team actions carry no records, sync revision or plain receipt and hand
 * their checks to team.validate and teamReceipt.validate. Publish, receive and empty_source
 * instead check records, revisions and fingerprint, then pass any receipt to validateReceipt.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavPendingOperation(
    val id: String,
    val collectionId: String,
    val epoch: Long,
    val action: String,
    val uri: String,
    val expectedDavRevision: Long,
    val expectedSyncRevision: Long,
    val records: List<MorgaDavSentRecord>,
    val fingerprint: String? = null,
    val receipt: MorgaDavOperationReceipt? = null,
    val resolution: MorgaDavConflictResolution? = null,
    val team: MorgaDavPendingTeam? = null,
    val teamReceipt: MorgaDavTeamReceipt? = null,
) {
    fun validate() {
        require(id.length in 1..100)
        require(collectionId.length in 1..100)
        require(epoch > 0)
        require(uri.length in 1..960)
        // A team object must be present exactly when the action starts with team_, so team_receive
        // needs one and publish must have none.
        require((team != null) == action.startsWith("team_"))
        if (team != null) {
            team.validate(action)
            require(records.isEmpty() && expectedSyncRevision == 0L && receipt == null)
            require(expectedDavRevision >= 0 && !(action == "team_receive" && expectedDavRevision <= 0))
            require(!(action == "team_source" && expectedDavRevision != 0L))
            require(resolution == null || action == "team_receive")
            require(fingerprint == null || fingerprint.matches(Regex("[a-f0-9]{64}")))
            teamReceipt?.let { receipt ->
                require(fingerprint != null)
                receipt.validate(this)
            }
            // Team operations stop here and skip every record and receipt check below.
            return
        }
        require(teamReceipt == null)
        require(action in setOf("publish", "receive", "empty_source"))
        require(expectedDavRevision >= 0 && expectedSyncRevision >= 0 && records.size <= 10000)
        require(!(action == "receive" && expectedDavRevision <= 0))
        require(resolution == null || action == "receive")
        // An empty_source operation needs DAV revision 0 and exactly one calendar.source record
        // whose id equals collectionId; every other record must be a calendar.event.
        if (action == "empty_source") {
            require(expectedDavRevision == 0L)
            require(records.count { it.type == "calendar.source" && it.id == collectionId } == 1)
            require(records.all { it.type == "calendar.source" && it.id == collectionId || it.type == "calendar.event" })
        }
        // Each type and id pair may appear only once, so two calendar.event records with id "a"
        // fail.
        require(records.map { it.type to it.id }.distinct().size == records.size)
        // No record revision may exceed expectedSyncRevision: with expectedSyncRevision 5, a
        // record at revision 6 fails.
        require(records.all { it.id.length in 1..200 && it.type in setOf("calendar.event", "calendar.source", "contact.card", "contact.addressbook") && it.version > 0 && it.revision in 0..expectedSyncRevision && it.formatVersion in 1..UShort.MAX_VALUE.toInt() })
        require(fingerprint == null || fingerprint.matches(Regex("[a-f0-9]{64}")))
        receipt?.let { value ->
            require(fingerprint != null)
            validateReceipt(value)
        }
    }

    /**
     * Checks the receipt against this operation's action, revisions and record acknowledgements,
     * and rejects team operations.
     */
    fun validateReceipt(value: MorgaDavOperationReceipt) {
        require(team == null)
        validateMorgaDavReceipt(
            value = value,
            action = action,
            expectedDav = expectedDavRevision,
            expectedSync = expectedSyncRevision,
            records = records.map { it.acknowledgement() },
        )
    }
}
