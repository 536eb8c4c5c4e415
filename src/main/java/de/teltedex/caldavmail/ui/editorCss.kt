package de.teltedex.caldavmail.ui

/**
 * The notes editor's indent styles. Each indent setting is in hundredths of an em per indent
 * level (300 = 3em, Quill's own step); a flush list puts its first level's markers at the text
 * edge instead of indenting them.
 */
internal fun editorCss(indents: NotesIndents): String = buildString {
    fun em(value: Int, level: Int) = "${value * level / 100.0}em"
    append("#editor .ql-editor li[data-list=bullet]{padding-left:${if (indents.bulletFlush) "0" else "1.5em"}}")
    append("#editor .ql-editor li[data-list=ordered]{padding-left:${if (indents.numberedFlush) "0" else "1.5em"}}")
    for (level in 1..8) {
        append("#editor .ql-editor p.ql-indent-$level,#editor .ql-editor h1.ql-indent-$level,")
        append("#editor .ql-editor h2.ql-indent-$level,#editor .ql-editor h3.ql-indent-$level")
        append("{padding-left:${em(indents.paragraph, level)}}")
        append("#editor .ql-editor li[data-list=bullet].ql-indent-$level{padding-left:${em(indents.bullet, level)}}")
        append("#editor .ql-editor li[data-list=ordered].ql-indent-$level{padding-left:${em(indents.numbered, level)}}")
    }
}
