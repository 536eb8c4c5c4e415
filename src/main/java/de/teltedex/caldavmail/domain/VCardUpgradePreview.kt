/*
 * Holds one card's vCard 4 preview; the conversion may be null.
 */
package de.teltedex.caldavmail.domain

data class VCardUpgradePreview(val converted: VCardDocument?, val problems: List<String>, val alreadyCurrent: Boolean)
