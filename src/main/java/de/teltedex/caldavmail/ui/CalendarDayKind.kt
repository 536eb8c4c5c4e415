/*
 * Classes a calendar day as normal, today, Saturday or Sunday.
 */
package de.teltedex.caldavmail.ui

enum class CalendarDayKind { NORMAL, TODAY, SATURDAY, SUNDAY }
