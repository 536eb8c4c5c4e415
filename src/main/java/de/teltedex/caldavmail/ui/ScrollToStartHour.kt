package de.teltedex.caldavmail.ui

import kotlin.math.roundToInt

// Bei unveraenderter Startstunde (und bekannter alter Stundenhoehe) wird die Scrollposition proportional
// zur neuen Stundenhoehe skaliert; sonst wird auf die Startstunde gescrollt. Danach werden Startstunde
// und Stundenhoehe fuer den naechsten Aufruf gemerkt.
internal suspend fun scrollToStartHour(
    startHour: Int,
    scroller: androidx.compose.foundation.ScrollState,
    hourPx: Int,
    lastStartHour: androidx.compose.runtime.MutableIntState,
    lastHourPx: androidx.compose.runtime.MutableIntState
) {
    // A zoom keeps the same hour in view: an offset of 600 at 60 px per hour becomes 800 at 80 px.
    // A lastHourPx of 0 would divide by zero.
    val target = if (startHour == lastStartHour.intValue && lastHourPx.intValue > 0) {
        (scroller.value.toDouble() / lastHourPx.intValue * hourPx).roundToInt()
    } else {
        startHour * hourPx
    }
    scroller.scrollTo(target)
    lastStartHour.intValue = startHour
    lastHourPx.intValue = hourPx
}
