/*
 * Holds completed and unconfirmed counts plus reserved source keys from linked-contact creation.
 */
package de.teltedex.caldavmail.domain

data class LinkedContactCreationRecovery(
    val completed: Int,
    val unconfirmed: Int,
    val reservedSourceKeys: Set<String>
)
