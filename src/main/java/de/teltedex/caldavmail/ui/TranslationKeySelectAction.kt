/*
 * Binds one name so that selecting it needs no argument.
 */
package de.teltedex.caldavmail.ui

private class TranslationKeySelectAction(
    private val onSelected: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    /**
     * Each call forwards the same stored name.
     */
    override fun invoke() = onSelected(name)
}
