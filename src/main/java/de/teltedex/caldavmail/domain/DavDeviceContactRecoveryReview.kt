/*
 * Holds, as one immutable value, what the recovery of a device contact operation compares: the
 * source contact, the native context, the device card and proposal, and the saved card, each with
 * its availability flag.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactRecoveryReview(
    val bindingId: String,
    val operation: DavDeviceOperation,
    val mappingDigest: String,
    val recordsDigest: String,
    val href: String,
    val source: CardDavContact?,
    val sourceAvailable: Boolean,
    val native: DavDeviceContactPushContext?,
    val nativeAvailable: Boolean,
    val deviceCard: VCardDocument?,
    val deviceProposal: VCardDocument?,
    val savedPresent: Boolean,
    val saved: VCardDocument?,
    val initial: Boolean,
    val sourceWritable: Boolean,
    val previousHref: String = "",
    val missingNative: DavDeviceContactMissingNative? = null,
)
