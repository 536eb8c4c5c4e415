/*
 * The two orders in which format places given and family names.
 */
package de.teltedex.caldavmail.domain

enum class ContactNameOrder { GIVEN_FAMILY, FAMILY_GIVEN }
