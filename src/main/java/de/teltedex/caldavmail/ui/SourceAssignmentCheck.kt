/*
 * Unlinks an assignment only if recomputing it from the books still gives the expected value.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun checkSourceAssignment(
    choice: ContactSourceChoice,
    assignment: SourceAssignment,
    allBooks: List<BookSelection>,
    controller: MorgaCloudController,
) {
    val current = sourceAssignment(allBooks, choice)
    // A mismatch throws IllegalStateException, so unlink is never reached.
    check(current == assignment) { "contacts.migration_source_changed" }
    unlink(controller, assignment)
}
