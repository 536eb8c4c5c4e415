/*
 * Name parts indexed two ways: by raw contact ID and by contact ID.
 */
package de.teltedex.caldavmail.domain

data class AndroidContactNames(
    val byRaw: Map<Long, ContactNameParts>,
    val byContact: Map<Long, ContactNameParts>,
)
