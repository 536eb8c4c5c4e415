package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.protocol.MailImageReferences

/**
 * Delegates to the protocol module so remote URL extraction has one implementation.
 */
fun remoteMailImageUrls(html: String): List<String> = MailImageReferences.remoteUrls(html)

/** Marker for the sender-domain remote-image policy. */
val senderRemoteImagePolicyMarker = "<!--morga-remote-images:sender-domain-v5-->"
