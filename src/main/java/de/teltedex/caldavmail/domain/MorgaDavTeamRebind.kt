/*
 * Pairs a uri with a revision for a rebind.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamRebind(val uri: String, val revision: Long) {
    /**
     * Throws IllegalArgumentException unless uri has 1 to 960 characters, differs from target, and
     * revision is positive.
     */
    fun validate(target: String) { require(uri.length in 1..960 && uri != target && revision > 0) }
    override fun toString() = "MorgaDavTeamRebind([redacted])" }
