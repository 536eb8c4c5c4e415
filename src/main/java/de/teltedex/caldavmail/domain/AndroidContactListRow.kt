package de.teltedex.caldavmail.domain

private data class AndroidContactListRow(
    val id: Long,
    val key: String,
    val name: String,
)
