/*
 * Tracked format entry; construction throws unless version is 2..65535 and revision non-negative.
 */
package de.teltedex.caldavmail.domain

data class CalendarCloudRecordFormat(
    val minimumVersion: Int,
    val revision: Long
) {
    init {
        require(minimumVersion in 2..65535 && revision >= 0)
    }
}
