/*
 * Immutable value grouping a keyed, named mirror with its targets; manual defaults to false.
 */
package de.teltedex.caldavmail.domain

data class DavMirror(
    val key: String,
    val name: String,
    val targets: List<DavMirrorTarget>,
    val manual: Boolean = false
)
