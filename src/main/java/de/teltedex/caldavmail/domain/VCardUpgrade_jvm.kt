/*
 * Wraps the protocol upgrader: validates the card, prepares its conversion, treats blank output as
 * no conversion and reports any exception as an "invalid" problem.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.VCardUpgrade

fun previewVCard4Upgrade(card: VCardDocument): VCardUpgradePreview = try {
    card.validate()
    val result = VCardUpgrade.prepare(card.raw)
    VCardUpgradePreview(result.converted().takeIf(String::isNotBlank)?.let(::VCardDocument), result.problems(), result.alreadyCurrent())
} catch (_: Exception) {
    VCardUpgradePreview(null, listOf("invalid"), false)
}

fun equivalentVCard4(expected: VCardDocument, observed: VCardDocument) = VCardUpgrade.equivalent(expected.raw, observed.raw)
