/*
 * One organization entry; it counts as empty when its company, title, role and department are all
 * blank.
 */
package de.teltedex.caldavmail.domain

data class PublishedOrganizationRow(
    val company: String,
    val title: String,
    val role: String = "",
    val department: String = "",
) {
    fun isEmpty(): Boolean = listOf(company, title, role, department).all(String::isBlank)
}
