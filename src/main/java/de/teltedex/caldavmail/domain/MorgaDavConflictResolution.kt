/*
 * Gives two resolution choices, each with a lowercase string as its wire value.
 */
package de.teltedex.caldavmail.domain

enum class MorgaDavConflictResolution(val wireValue: String) {
    LOCAL("local"),
    REMOTE("remote")
}
