/*
 * Maps a list index to its item's content type through the given function.
 */
package de.teltedex.caldavmail.ui

private class ItemContentTypeLookup(
    private val items: List<Any?>,
    private val contentType: (Any?) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
