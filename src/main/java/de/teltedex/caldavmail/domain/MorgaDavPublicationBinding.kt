/*
 * Holds a type, id and revision as one value-compared binding.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavPublicationBinding(
    val type: String,
    val id: String,
    val revision: Long,
)
