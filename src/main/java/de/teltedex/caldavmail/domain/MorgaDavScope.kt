/*
 * Names a collection by id together with whether it may be written.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavScope(
    val collectionId: String,
    val canWrite: Boolean,
)
