package de.teltedex.caldavmail.domain

/**
 * A device calendar that another app's sync adapter made from one of the [direct] collections
 * (same account, same name) shows the same events twice, so it counts as that collection's copy.
 */
fun isDuplicateDeviceCopyOf(
    calendar: CalendarCollection,
    direct: List<Pair<String, CalendarCollection>>,
): Boolean = direct.any { (account, collection) ->
    calendar.sourceAccount.trim().equals(account.trim(), ignoreCase = true) &&
        calendar.displayName.trim().equals(collection.displayName.trim(), ignoreCase = true)
}
