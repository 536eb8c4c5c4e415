/*
 * Maps a list index to its item's key through the given function.
 */
package de.teltedex.caldavmail.ui

private class ItemKeyLookup(
    private val items: List<Any?>,
    private val key: (Any?) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
