/*
 * How an event shows in free/busy time: free, tentative or busy.
 */
package de.teltedex.caldavmail.domain

enum class CalendarShowAs {
    FREE,
    TENTATIVE,
    BUSY
}
