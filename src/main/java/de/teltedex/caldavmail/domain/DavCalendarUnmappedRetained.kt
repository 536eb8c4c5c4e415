/*
 * Groups four string sets, split by remote or native side and by whether changed.
 */
package de.teltedex.caldavmail.domain

class DavCalendarUnmappedRetained(
    val remote: Set<String>,
    val native: Set<String>,
    val changedRemote: Set<String>,
    val changedNative: Set<String>,
) {
    companion object {
        /**
         * An instance where all four sets are empty.
         */
        val NONE = DavCalendarUnmappedRetained(emptySet(), emptySet(), emptySet(), emptySet())
    }
}
