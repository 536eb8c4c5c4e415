/*
 * Turns an item-based content-type function into an index-based one over items.
 */
package de.teltedex.caldavmail.ui

private class MailWorkspaceItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
