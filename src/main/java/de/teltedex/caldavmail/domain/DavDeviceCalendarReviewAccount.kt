package de.teltedex.caldavmail.domain

/**
 * Nicht geheimer Konto-Snapshot für Review ohne
 * Anmeldegeheimnis.
 */
data class DavDeviceCalendarReviewAccount(
    val bindingId: String,
    val generation: Long,
    val source: DavDeviceSource,
    val accountKey: String,
) {
    init {
        // A blank account key is rejected, and the source is validated when the snapshot is built.
        require(accountKey.isNotBlank())
        source.validate()
    }
}
