/*
 * Maps an index to the key of items[index] through key.
 */
package de.teltedex.caldavmail.ui

private class MailWorkspaceItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
