package de.teltedex.caldavmail.ui

// Klappt das Ganztagsband ein, wenn das Tages-Maximum an Ganztagsterminen <= 3 ist.
internal suspend fun collapseAllDayIfFew(
    allDayMax: Int,
    allDayExpanded: androidx.compose.runtime.MutableState<Boolean>
) {
    // Only collapses. A maximum above 3 leaves the current expanded state unchanged.
    if (allDayMax <= 3) allDayExpanded.value = false
}
