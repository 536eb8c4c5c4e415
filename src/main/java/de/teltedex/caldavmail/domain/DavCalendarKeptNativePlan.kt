/*
 * Holds seven string-to-string maps that split native state into before, applied, checkpoint,
 * creates, removes, absent and retired.
 */
package de.teltedex.caldavmail.domain

class DavCalendarKeptNativePlan(
    val before: Map<String, String>,
    val applied: Map<String, String>,
    val checkpoint: Map<String, String>,
    val creates: Map<String, String>,
    val removes: Map<String, String>,
    val absent: Map<String, String>,
    val retired: Map<String, String>,
)
