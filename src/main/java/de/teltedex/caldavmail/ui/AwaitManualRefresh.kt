package de.teltedex.caldavmail.ui

// Wartet, bis ein manuelles Aktualisieren angefordert wird.
internal suspend fun awaitManualRefresh(anregung: CalendarRefreshRequest) {
    anregung.awaitRequest()
}
