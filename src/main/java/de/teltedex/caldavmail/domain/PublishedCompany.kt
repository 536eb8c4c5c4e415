/*
 * Holds a company name and department, encoded together through CollectionFields.
 */
package de.teltedex.caldavmail.domain

data class PublishedCompany(
    val name: String,
    val department: String = "",
) {
    fun encode(): String = CollectionFields.encode(name, department)
}
