/*
 * Turns raw email HTML into a standalone page for an embedded viewer. safeEmailHtmlDocument runs a
 * fixed pipeline: it strips active and embedding markup, rewrites table, image and font sizing for
 * the chosen reader mode, and blocks or replaces remote images. It then wraps the result in a head
 * with a viewport, a Content-Security-Policy and injected CSS. The width-hint helpers feed both
 * that pipeline and emailTextZoomPercent. Other helpers work on finished documents: they scale or
 * floor font sizes, check for visible content, and count remote image hosts as providers. The
 * helpers are pure string rewrites over regexes, and the only top-level state is compiled
 * patterns.
 */
package de.teltedex.caldavmail.ui

/**
 * Returns the progress label only while the in-flight action belongs to this button; a null
 * receiver, a null action or another button's action all fall back to idle.
 */
internal fun ReaderImageActionProgress?.buttonLabel(
    button: ReaderImageButton,
    idle: String,
): String = if (this?.action?.button == button) label else idle

internal fun safeEmailHtmlDocument(
    html: String,
    allowExternalImages: Boolean,
    scalableWideLayout: Boolean = false,
    mobileReader: Boolean = false,
    autoLinkText: Boolean = true,
): String {
    // Wide layout is kept only when the caller asks for it, the mail has a layout width hint and a
    // table, and, in mobile mode, the mail does not already ship its own mobile media queries,
    // since those queries already handle narrow screens.
    val preserveWideLayout = scalableWideLayout &&
        shouldPreserveWideEmailLayout(html) &&
        !(mobileReader && emailHasMobileWidthRules(html))
    // The paired-element pass must run before the single-tag pass: the single-tag pattern never
    // matches closing tags such as </script>, so running it first would leave the element's inner
    // text in the body. The later steps drop srcdoc, action and formaction attributes and
    // javascript: or vbscript: href and src values.
    var safe = html
        .replace(Regex("""(?is)<!doctype[^>]*>"""), "")
        .replace(
            Regex("""(?is)<(script|iframe|object|embed|form|button|input|textarea|select|option|video|audio|canvas|svg|math)\b[^>]*>.*?</\1\s*>"""),
            "",
        )
        .replace(
            Regex("""(?is)<(script|iframe|object|embed|form|button|input|textarea|select|option|video|audio|canvas|svg|math|meta|base|link)\b[^>]*?/?>"""),
            "",
        )
        .replace(Regex(""), "")
        .replace(Regex("""(?is)\s+(srcdoc|action|formaction)\s*=\s*(\"[^\"]*\"|'[^']*'|[^\s>]+)"""), "")
        .replace(Regex("""(?is)(href|src)\s*=\s*([\"'])\s*(javascript|vbscript):.*?\2"""), "")
    val body = Regex("""(?is)<body\b(?:[^"'>]|"[^"]*"|'[^']*')*>""")
        .find(html)
        ?.value
        ?.emailTagAttributes()
        .orEmpty()
        .filterKeys { it in setOf("class", "", "", "dir", "lang") }
        .entries.joinToString("") { (key, value) ->
            " $key=\"${value.replace("&", "").replace("\"", "&quot;").replace("<", "").replace(">", "")}\""
        }
    safe = safe.replace(Regex("""(?is)</?(html|head|body)\b[^>]*>"""), "")
    // Mobile mode adds width="100%" to tables that declare it only in CSS, so the injected
    // table[width="100%"] rules match them. It also gives large images a capped fluid width.
    if (mobileReader) safe = normalizeLargeEmailImages(normalizeFluidEmailTables(safe))
    // The minimum-font pass runs only outside the mobile reader.
    if (!mobileReader) safe = normalizeEmailMinimumFontSizes(safe)
    safe = addAsyncEmailImageHints(safe)
    // Declared widths stay untouched when the wide layout is preserved, because the viewport is
    // sized to them. They also stay in mobile mode, where the injected CSS caps them instead.
    if (!preserveWideLayout && !mobileReader) safe = normalizeOversizedEmailWidths(safe)
    if (autoLinkText) safe = linkifyEmailText(safe)
    // Mobile mode keeps blocked image tags with an emptied src so their width and height still
    // reserve space. The other modes turn remote images into alt-text spans or drop them. Both
    // helpers leave sources under the mail.invalid/_morga_image/ prefix alone.
    safe = if (mobileReader) preserveBlockedEmailImageGeometry(safe)
        else replaceBlockedRemoteImagesWithAltText(safe)
    // This sweep runs whatever allowExternalImages says, so a remote image can only appear through
    // the mail.invalid/_morga_image/ prefix. Remote src, srcset and background attributes are
    // deleted, and remote url() values become none so the surrounding CSS declaration stays valid.
    // Remote @import rules are removed up to their semicolon.
    safe = safe
        .replace(
            Regex("""(?is)\s+(src|srcset|background)\s*=\s*([\"'])\s*https?://(?!mail\.invalid/_morga_image/).*?\2"""),
            "",
        )
        .replace(Regex("""(?is)\s+(src|srcset|background)\s*=\s*https?://(?!mail\.invalid/_morga_image/)[^\s>]+"""), "")
        .replace(Regex("""(?is)url\(\s*([\"']?)https?://(?!mail\.invalid/_morga_image/).*?\1\s*\)"""), "none")
        .replace(Regex("""(?is)url\(\s*&quot;https?://(?!mail\.invalid/_morga_image/)[^)]*&quot;\s*\)"""), "none")
        .replace(Regex("""(?is)@import\s+(?:url\()?\s*[\"']?https?://.*?;"""), "")
    // Style blocks are collected after the url() rewrite so they carry no remote references. They
    // are placed before the injected style, so at equal specificity the injected rules win.
    val styleBlocks = Regex("""(?is)<style\b[^>]*>.*?</style\s*>""").findAll(safe).joinToString("\n") { it.value }
    safe = safe.replace(Regex("""(?is)<style\b[^>]*>.*?</style\s*>"""), "")
    // Used as the CSP img-src list, so only the proxy host and data: URIs can load images.
    val imageSource = "https://mail.invalid data:"
    // Example in mobile mode: an estimate of 600 with tables declaring width="640" and width="320"
    // gives a table width of 640, because 320 is outside 400..1200. The hint becomes 640 and the
    // viewport width 668.
    val layoutWidthHint = if (preserveWideLayout) {
        emailLayoutWidthHint(html).let { estimated ->
            if (mobileReader) {
                // The width must be three or four digits followed by a quote, space or >, so
                // width="100%" never counts.
                val tableWidth = Regex("""(?is)<table\b[^>]*>""").findAll(html).mapNotNull { table ->
                    Regex("""(?i)\swidth\s*=\s*['\"]?([0-9]{3,4})(?=['\"\s>])""")
                        .find(table.value)?.groupValues?.get(1)?.toIntOrNull()
                }.filter { it in 400..1200 }.maxOrNull()
                listOfNotNull(estimated, tableWidth).maxOrNull()
            } else {
                estimated
            }
        }
    } else {
        null
    }
    // The 28 added pixels match the 14px body padding on each side set by the wide-layout CSS; a
    // hint of 600 gives width=628. Without a hint the page follows the device width. Both branches
    // allow zoom up to 5x.
    val viewport = if (layoutWidthHint != null) {
        "width=${layoutWidthHint + 28}, maximum-scale=5, user-scalable=yes"
    } else {
        "width=device-width, initial-scale=1, maximum-scale=5, user-scalable=yes"
    }
    // The wide variant keeps declared widths and lets content overflow. The mobile variant caps
    // blocks at 100% and patches specific newsletter table patterns. The default variant forces
    // every element, table and image to fit the width and hides images without a src.
    val layoutCss = if (preserveWideLayout) {
        """
            html, body { display: block !important; visibility: visible !important; opacity: 1 !important; min-width: 0; margin: 0; padding: 0; background: #fff; color: #26383c; overflow-x: visible; }
            body { box-sizing: border-box; padding: 14px; font: 16px/1.55 system-ui, -apple-system, sans-serif; overflow-wrap: anywhere; word-break: break-word; }
            /* Padded newsletter links rely on the browser's content-box default. */
            :where(:not(a)), *::before, *::after { box-sizing: border-box; }
            img { height: auto; object-fit: contain; }
            img:not([src]) { visibility: hidden !important; }
            table { border-collapse: collapse; }
            pre { white-space: pre-wrap; }
        """.trimIndent()
    } else if (mobileReader) {
        """
            html, body { display: block !important; visibility: visible !important; opacity: 1 !important; min-width: 0 !important; margin: 0; padding: 0; background: #fff; color: #26383c; }
            body { --morga-reader-inline-padding: 14px; box-sizing: border-box; padding: var(--morga-reader-inline-padding); font: 16px/1.55 system-ui, -apple-system, sans-serif; overflow-wrap: anywhere; }
            table, div, section, img { max-width: 100% !important; }
            /* Some newsletters reverse their columns with direction: rtl. A fixed minimum
               on the left-to-right content then projects the text beyond the left edge. */
            @media (max-width: 600px) {
              :is(td, th):is([dir="rtl" i], [style*="direction:rtl" i], [style*="direction: rtl" i])
                :is(div, section):is([dir="ltr" i], [style*="direction:ltr" i], [style*="direction: ltr" i]) {
                min-inline-size: 0 !important;
              }
            }
            /* Let auto-layout cells reserve space for heading words before breaking them. */
            td > :is(h1, h2, h3, h4, h5, h6), th > :is(h1, h2, h3, h4, h5, h6) { overflow-wrap: break-word; }
            table[width="100%"] { table-layout: fixed; }
            /* A spanning first row can make fixed layout ignore the widths of later spacer cells.
               An image column can also collapse beside a text cell that claims the full width. */
            table[width="100%"] > tbody > tr > td[width]:not(:has(*)):is([style*="display:block" i], [style*="display: block" i]) {
              display: table-cell !important;
            }
            /* Spanning cells in later rows must also participate in column sizing. */
            table[width="100%"]:has(> :is(tbody, thead, tfoot) > tr > :is(td, th)[colspan]:not([colspan="1"])),
            table[width="100%"]:has(> tbody > tr > td[width]:is([style*="display:block" i], [style*="display: block" i]) + td[width="100%"]) {
              table-layout: auto !important;
            }
            /* Cap the declared width without redistributing its column to empty spacer cells. */
            table[width="100%"] > tbody > tr > :is(td, th)[width]:not([width$="%"]) {
              max-width: calc(100vw - 2 * var(--morga-reader-inline-padding));
            }
            /* Fixed-width wrappers can inherit an intrinsic width from images and nested data tables. */
            table[width]:not([width$="%"]) img[width][height] { height: auto !important; }
            table[width]:not([width$="%"]) table:not([width]):has(> tbody > tr > :is(td, th) + :is(td, th)) {
              width: 100%;
              table-layout: fixed;
            }
            /* A percentage max-width can collapse a linked thumbnail in an auto-sized cell. */
            td > a > img[width] { min-width: min(attr(width px, 0px), 20vw); }
            img { object-fit: contain; }
            pre { white-space: pre-wrap; }
        """.trimIndent()
    } else {
        """
            html, body { display: block !important; visibility: visible !important; opacity: 1 !important; width: 100% !important; min-width: 0 !important; max-width: 100% !important; margin: 0; padding: 0; background: #fff; color: #26383c; overflow-x: hidden !important; }
            body { box-sizing: border-box; padding: 14px; font: 16px/1.55 system-ui, -apple-system, sans-serif; overflow-wrap: anywhere; word-break: break-word; }
            *, *::before, *::after { min-width: 0 !important; max-width: 100% !important; }
            :where(:not(a)), *::before, *::after { box-sizing: border-box; }
            img { display: inline-block; max-width: 100% !important; height: auto !important; object-fit: contain; }
            img:not([src]), img[src=""] { display: none !important; width: 0 !important; height: 0 !important; }
            table { width: 100% !important; min-width: 0 !important; max-width: 100% !important; table-layout: fixed !important; border-collapse: collapse; }
            tbody, thead, tr, td, th { min-width: 0 !important; max-width: 100% !important; }
            td, th, div, p, pre { overflow-wrap: anywhere !important; word-break: break-word; }
            pre { white-space: pre-wrap; }
        """.trimIndent()
    }
    // The alt-text span is plain text when external images are allowed or in mobile mode;
    // otherwise it is drawn as a small shaded chip.
    val blockedImageCss = if (allowExternalImages || mobileReader) {
        ".morga-blocked-image-alt { display: inline-block !important; color: #52666b !important; font: 13px/1.35 system-ui,-apple-system,sans-serif !important; overflow-wrap: anywhere !important; }"
    } else {
        ".morga-blocked-image-alt { display: inline-block !important; margin: 4px 0 !important; padding: 4px 6px !important; color: #52666b !important; background: #f3f5f4 !important; border-radius: 4px !important; font: 13px/1.35 system-ui,-apple-system,sans-serif !important; overflow-wrap: anywhere !important; }"
    }

    // The CSP denies every resource type except the listed image sources and inline styles, and
    // also blocks frames, form targets and base URLs. The sized alt-span class clips long text
    // with an ellipsis, which is why sized spans carry a title.
    return """
        <!doctype html>
        <html><head>
        <meta charset="utf-8">
        <meta name="viewport" content="$viewport">
        <meta http-equiv="Content-Security-Policy" content="default-src 'none'; img-src $imageSource; style-src 'unsafe-inline'; font-src 'none'; media-src 'none'; frame-src 'none'; form-action 'none'; base-uri 'none'">
        $styleBlocks
        <style>
          :root { color-scheme: light; }
          $layoutCss
          $blockedImageCss
          .morga-blocked-image-alt-sized { box-sizing: border-box !important; max-width: 100% !important; margin: 0 !important; overflow: hidden !important; text-overflow: ellipsis !important; white-space: nowrap !important; vertical-align: middle; }
          :where(a) { color: #174e78; }
        </style>
        </head><body$body>$safe</body></html>
    """.trimIndent()
}

/**
 * Shared by emailTagAttributes and normalizeLargeEmailImages. Callers read group 1 as the
 * attribute name and the first non-null of groups 2 to 4 as its value.
 */
internal val emailAttributePattern =
    Regex("")

/**
 * Names are lowercased, and a repeated attribute keeps its last value because each put overwrites
 * the previous one. An attribute with no value group maps to an empty value.
 */
private fun String.emailTagAttributes(): Map<String, String> = buildMap {
    // The label this@emailTagAttributes is needed because inside buildMap a plain this refers to
    // the map builder.
    emailAttributePattern.findAll(this@emailTagAttributes).forEach { match ->
        put(
            match.groupValues[1].lowercase(java.util.Locale.ROOT),
            match.groups[2]?.value ?: match.groups[3]?.value ?: match.groups[4]?.value ?: "",
        )
    }
}

/**
 * Runs only in mobile mode. A table is changed only when it has no width attribute, so an explicit
 * width such as width="600" is never overridden.
 */
private fun normalizeFluidEmailTables(html: String): String = html.replace(
    Regex("""(?is)<table\b(?:[^"'>]|"[^"]*"|'[^']*')*>"""),
) { match ->
    val attributes = match.value.emailTagAttributes()
    // The declaration must start the style or follow a semicolon, so max-width:100% does not
    // match: after the semicolon comes "max-", not whitespace.
    val definesMobileWidth = Regex("""(?i)(?:^|;)\s*width\s*:\s*100%\s*(?:!important\s*)?(?:;|$)""")
        .containsMatchIn(attributes["style"].orEmpty())
    if (!attributes.containsKey("width") && definesMobileWidth)
        // The new attribute is inserted right after the tag name, and the original attributes
        // follow unchanged.
        match.value.replaceFirst(Regex("""(?i)<table"""), """<table width="100%"""")
    else match.value
}

/**
 * Example: <img width="600" style="border:0"> becomes an img whose style is
 * border:0;width:min(100%, 600px) !important;height:auto !important, followed by the remaining
 * original attributes.
 */
private fun normalizeLargeEmailImages(html: String): String = html.replace(
    Regex("""(?is)<img\b(?:[^"'>]|"[^"]*"|'[^']*')*>"""),
) { match ->
    val attributes = match.value.emailTagAttributes()
    val declaredWidth = attributes["width"]?.trim()?.toIntOrNull()
    val styles = attributes["style"].orEmpty()
    // The tag is left alone when the width is missing or non-numeric, outside 400..10000, or
    // already set by a style width declaration.
    if (declaredWidth == null || declaredWidth !in 400..10_000 ||
        Regex("""(?i)(?:^|;)\s*width\s*:""").containsMatchIn(styles)
    ) {
        match.value
    } else {
        val styledValue = emailAttributePattern.findAll(match.value).firstOrNull {
            it.groupValues[1].equals("style", ignoreCase = true)
        }
        // The old style attribute is cut out so the rebuilt tag carries a single style, and that
        // style includes the old declarations.
        val updated = if (styledValue != null) match.value.removeRange(styledValue.range) else match.value
        // The later substring(4) drops the leading "<img" so the new style attribute can sit
        // directly after the tag name.
        val responsiveStyle = "$styles;width:min(100%, ${declaredWidth}px) !important;height:auto !important"
            .replace("&", "").replace("\"", "&quot;")
            .replace("<", "").replace(">", "")
        """<img style="$responsiveStyle"${updated.substring(4)}"""
    }
}

/**
 * Returns true when any style block contains a max-width or max-device-width media query whose
 * body counts as mobile.
 */
private fun emailHasMobileWidthRules(html: String): Boolean =
    Regex("""(?is)<style\b[^>]*>.*?</style\s*>""").findAll(html).any { block ->
        val css = block.value.replace(
            Regex(""),
            "",
        )
        Regex("""(?i)@media[^{}]*\(\s*max-(?:device-)?width\s*:\s*[0-9]+(?:\.[0-9]+)?(?:px|em|rem)\s*\)[^{]*\{""")
            .findAll(css).any { media ->
                var depth = 1
                // Starts just after the query's opening brace and counts nested braces, so rules
                // nested inside the query stay in its body. If the braces never balance, the scan
                // stops at the end of the CSS.
                var index = media.range.last + 1
                val bodyStart = index
                while (index < css.length && depth > 0) {
                    when (css[index]) {
                        '{' -> depth++
                        '}' -> depth--
                    }
                    index++
                }
                // The closing brace of the query is included, because index is advanced past it
                // before the loop exits.
                val rules = css.substring(bodyStart, index)
                val widths = Regex("")
                    .findAll(rules).mapNotNull { it.groupValues[1].toDoubleOrNull() }.toList()
                // The lookbehind rejects matches such as min-width or border-width, while the
                // optional group still lets max-width through.
                val definesFluidWidth = Regex("""(?i)(?<![\w-])(?:max-)?width\s*:\s*(?:[0-9.]+%|auto|initial|inherit|unset|calc\(|min\(|max\(|clamp\()""")
                    .containsMatchIn(rules)
                // The query counts as mobile when it sets no desktop-sized fixed width,
                // a narrow fixed width, or a fluid width.
                widths.none { it >= 400 } || widths.any { it <= 360 } || definesFluidWidth
            }
    }

/**
 * A tag without a matching src is returned as is. A remote src outside the proxy prefix is
 * replaced in place, so the tag keeps its width, height and other attributes.
 */
private fun preserveBlockedEmailImageGeometry(html: String): String =
    Regex("""(?is)<img\b[^>]*>""").replace(html) { match ->
        val tag = match.value
        val source = Regex("").find(tag)
            ?: return@replace tag
        val value = source.groupValues[2].trim()
        if ((value.startsWith("https://", true) || value.startsWith("http://", true)) &&
            !value.startsWith("https://mail.invalid/_morga_image/", true)
        ) {
            tag.replaceRange(source.range, " src=\"\"")
        } else {
            tag
        }
    }

/**
 * Sources that are not http(s), such as data: or cid:, and proxy sources are returned untouched.
 * Other remote images become an alt-text span or disappear.
 */
internal fun replaceBlockedRemoteImagesWithAltText(html: String): String =
    Regex("""(?is)<img\b(?:[^"'>]|"[^"]*"|'[^']*')*>""").replace(html) { match ->
        val tag = match.value
        val attributes = tag.emailTagAttributes()
        val source = attributes["src"].orEmpty().trim()
        if (!source.startsWith("http://", ignoreCase = true) &&
            !source.startsWith("https://", ignoreCase = true)
        ) return@replace tag
        if (source.startsWith("https://mail.invalid/_morga_image/", ignoreCase = true)) return@replace tag
        val alternative = attributes[""].orEmpty().trim()
        // With no text to show, the whole tag is dropped rather than replaced.
        if (alternative.isEmpty()) return@replace ""

        // Each dimension resolved by blockedImageDimension becomes property:value!important,
        // joined with semicolons.
        val dimensions = listOf("width", "height").mapNotNull { property ->
            blockedImageDimension(attributes, property)?.let { "$property:$it!important" }
        }.joinToString(";")
        val text = escapeBlockedImageAlt(alternative)
        // A sized span clips its text with an ellipsis through the injected CSS, so the full text
        // is repeated in a title attribute with its quotes escaped.
        if (dimensions.isEmpty()) {
            """<span class="morga-blocked-image-alt">$text</span>"""
        } else {
            """<span class="morga-blocked-image-alt morga-blocked-image-alt-sized" style="$dimensions" title="${text.replace("\"", "&quot;")}">$text</span>"""
        }
    }

private fun cssDimension(value: String, allowUnitless: Boolean): String? {
    // A unitless value is accepted only from an HTML dimension attribute,
    // where browsers read it as pixels.
    val match = Regex("")
        .matchEntire(value.trim()) ?: return null
    // Unitless values are rejected unless the caller allows them.
    if (!allowUnitless && match.groupValues[2].isEmpty()) return null
    val magnitude = match.groupValues[1].toDoubleOrNull() ?: return null
    // Zero, negative, infinite and NaN magnitudes all yield null, so the image gets no size from
    // them.
    if (!magnitude.isFinite() || magnitude <= 0) return null
    return match.groupValues[1] + match.groupValues[2].lowercase(java.util.Locale.ROOT).ifEmpty { "" }
}

private fun blockedImageDimension(attributes: Map<String, String>, property: String): String? {
    val style = attributes["style"].orEmpty()
    val styleMatches = style.split(*charArrayOf()).mapNotNull { declaration ->
        val parts = declaration.split(*charArrayOf(), limit = 2)
        // Declarations with no value or with a different property name are skipped.
        if (parts.size != 2 || !parts[0].trim().equals(property, ignoreCase = true)) return@mapNotNull null
        // The !important suffix is stripped before parsing. Whether it was present is kept as the
        // second element of the pair.
        Regex("""(?i)\s*!important\s*$""").replace(parts[1], "")
            .let { cssDimension(it, allowUnitless = false) }
            ?.let { it to Regex("""(?i)\s*!important\s*$""").containsMatchIn(parts[1]) }
    }
    // Preserve CSS importance and cascade. An important declaration wins even
    // when it appears before a later ordinary declaration.
    styleMatches.lastOrNull { it.second }?.let { return it.first }
    styleMatches.lastOrNull()?.let { return it.first }
    // The HTML attribute is consulted only when the style gives no usable value, and it alone may
    // be unitless.
    return attributes[property]?.let { cssDimension(it, allowUnitless = true) }
}

/**
 * Handles < and > through the when branches and copies every other character unchanged. The
 * builder is pre-sized to the input length.
 */
private fun escapeBlockedImageAlt(value: String): String = buildString(value.length) {
    value.forEach { character ->
        append(
            when (character) {
                '<' -> ""
                '>' -> ""
                else -> character
            },
        )
    }
}

internal fun normalizeOversizedEmailWidths(html: String): String =
    html.replace(Regex("""(?i)((?:min-|max-)?width\s*:\s*)([0-9]+(?:\.[0-9]+)?)px(\s*!important)?""")) {
        // Looks back at most 24 characters for the last non-space character. A media query such as
        // (max-width: 600px) is therefore kept, because an opening parenthesis comes right before
        // the match.
        val previous = html.substring(maxOf(0, it.range.first - 24), it.range.first)
            .lastOrNull { character -> !character.isWhitespace() }
        val width = it.groupValues[2].toDoubleOrNull()
        // Widths inside CSS functions and widths up to 360px stay; larger fixed widths become fluid.
        if (previous == '(' || width == null || width <= 360) it.value
        else {
            val replacement = if (it.groupValues[1].trimStart().startsWith("min-", ignoreCase = true)) "0" else "100%"
            it.groupValues[1] + replacement + it.groupValues[3]
        }
    }.replace(Regex("")) {
        val width = it.groupValues[3].toIntOrNull()
        // Values above 360 are rewritten to 100%. Group 2 is reused on both sides of the new
        // value, so the original quoting is kept.
        if (width == null || width <= 360) it.value else it.groupValues[1] + it.groupValues[2] + "100%" + it.groupValues[2]
    }.replace(Regex("""(?i)(white-space\s*:\s*)nowrap(\s*!important)?"""), "")

/** Smallest declared layout width between 400 and 1200px, ignoring image elements. */
internal fun emailLayoutWidthHint(html: String): Int? {
    // Image tags are removed first so banner or photo widths never count as layout width.
    val withoutImageElements = html.replace(Regex("""(?is)<img\b[^>]*>"""), "")
    val attributeWidths = Regex("")
        .findAll(withoutImageElements).mapNotNull { it.groupValues[1].toIntOrNull() }
    val styleWidths = Regex("""(?is)(?:min-|max-)?width\s*:\s*([0-9]{3,4})px""")
        .findAll(withoutImageElements).mapNotNull { it.groupValues[1].toIntOrNull() }
    // Example: max-width:600px together with a table width of 640 gives 600. A declared 1400 is
    // ignored because it is outside 400..1200.
    return attributeWidths.plus(styleWidths).filter { it in 400..1200 }.minOrNull()
}

/** A wide layout needs a width hint and at least one table with cells. */
internal fun shouldPreserveWideEmailLayout(html: String): Boolean =
    emailLayoutWidthHint(html) != null &&
        Regex("""(?i)<table(?:\s|>)""").findAll(html).count() >= 1 &&
        Regex("").findAll(html).count() >= 1

/** Text zoom derived from the layout width and the median declared font size. */
fun emailTextZoomPercent(html: String): Int {
    val layoutFactor = if (shouldPreserveWideEmailLayout(html)) {
        // The factor is clamped to 1.0..1.45. A hint of 400 gives 428/360 ≈ 1.189, and a hint of
        // 600 gives 628/360 ≈ 1.744, which is clamped to 1.45.
        emailLayoutWidthHint(html)?.let { (it + 28).toDouble().div(360).coerceIn(1.0, 1.45) } ?: 1.0
    } else {
        1.0
    }
    val declaredSizes = emailDeclaredFontSizesPx(html)
    // Takes the middle element, or the upper middle one for an even count; with no declared sizes
    // the value is 16.
    val body = declaredSizes.sorted().getOrNull(declaredSizes.size / 2) ?: 16.0
    // Text declared smaller than 16px grows and larger text shrinks, within bounds.
    val typographyFactor = (16.0 / body).coerceIn(0.85, 1.35)
    // Example: sizes 12, 13 and 14 give a median of 13 and a typography factor of about 1.231;
    // with a hint of 400 that makes about 146%. The result never drops below 100.
    return kotlin.math.round(100 * layoutFactor * typographyFactor).toInt().coerceIn(100, 175)
}

private fun emailDeclaredFontSizesPx(html: String): List<Double> {
    val cssSizes = Regex("")
        .findAll(html).mapNotNull { match ->
            val value = match.groupValues[1].toDoubleOrNull() ?: return@mapNotNull null
            // Relative units assume a 16px base, points use 4/3 px, and only results between 6 and
            // 32 px are kept, so stray or extreme values do not skew the median.
            when (match.groupValues[2].lowercase(java.util.Locale.ROOT)) {
                "px" -> value
                "pt" -> value * 4 / 3
                "rem", "em" -> value * 16
                "%" -> value * 0.16
                else -> null
            }?.takeIf { it in 6.0..32.0 }
        }
    val legacyFontSizes = Regex("""(?is)<font\b[^>]*\bsize\s*=\s*['"]?([1-7])""")
        .findAll(html).mapNotNull { match ->
            when (match.groupValues[1].toIntOrNull()) {
                // Legacy size 7 matches the pattern but has no branch here, so it adds no entry.
                1 -> 10.0
                2 -> 13.0
                3 -> 16.0
                4 -> 18.0
                5 -> 24.0
                6 -> 32.0
                else -> null
            }
        }
    return (cssSizes + legacyFontSizes).toList()
}

internal fun normalizeEmailMinimumFontSizes(html: String): String {
    return html
        .replace(Regex("")) {
            // Values that do not parse and units outside px, pt, rem, em and % are returned
            // unchanged.
            val value = it.groupValues[2].toDoubleOrNull() ?: return@replace it.value
            val unit = it.groupValues[3].lowercase(java.util.Locale.ROOT)
            val publishedMinimum = when (unit) {
                "px" -> 14.0
                "pt" -> 10.5
                "rem", "em" -> 0.875
                "%" -> 87.5
                else -> return@replace it.value
            }
            val deliberatelyHidden = when (unit) {
                "px" -> 4.0
                "pt" -> 3.0
                "rem", "em" -> 0.25
                "%" -> 25.0
                else -> 0.0
            }
            // Sizes at or below the hidden threshold stay, since they are treated as deliberately
            // hidden text. Sizes in between are raised: 12px becomes 14px, 9pt becomes 10.5pt and
            // 0.8em becomes 0.875em, while 3px stays.
            if (value <= deliberatelyHidden || value >= publishedMinimum) it.value
            else it.groupValues[1] + formatCssNumber(publishedMinimum) + it.groupValues[3]
        }
        .replace(
            Regex("""(?i)(font-size\s*:\s*)(xx-small|x-small|small)(?=\s*[;}"'])"""),
            "",
        )
        .replace(
            // Raise size="1" to size="2" inside font start tags.
            Regex("""(?is)(<font\b[^>]*\bsize\s*=\s*['"]?)1(?=['"]?[^>]*>)"""),
            "${'$'}12",
        )
}

private fun formatCssNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else value.toString().trimEnd('0').trimEnd(*charArrayOf())

// Raises small font sizes in style blocks and style attributes towards minimumPx.
internal fun enforceMobileMailFontFloor(document: String, minimumPx: Double): String {
    // The floor is rounded up to one decimal place: a minimum of 13.04 gives 13.1.
    val floor = formatCssNumber(kotlin.math.ceil(minimumPx * 10) / 10)
    fun adjustDeclarations(css: String): String {
        var adjusted = false
        val sized = readerFontSize.replace(css) { match ->
            val magnitude = match.groupValues[2].toDouble()
            val unit = match.groupValues[3]
            // Converts the size to approximate pixels with the same 16px base and unit ratios used
            // by emailDeclaredFontSizesPx.
            val approximatePx = when (unit.lowercase(java.util.Locale.ROOT)) {
                "rem", "em" -> magnitude * 16
                "pt" -> magnitude * 4 / 3
                "%" -> magnitude * 0.16
                else -> magnitude
            }
            // Sizes of 4px or less are left alone as hidden text.
            if (approximatePx <= 4 || ((unit.equals("", true) ||
                    unit.equals("", true)) && approximatePx >= minimumPx)
            ) {
                return@replace match.value
            }
            // The flag restricts the line-height rewrite to declaration blocks where at least one
            // font size was raised.
            adjusted = true
            // Wraps the original size in a CSS max() together with the floor, so the larger of the
            // two wins at render time.
            match.groupValues[1] + "max(" + floor + "" + match.groupValues[2] + unit + ")"
        }
        if (!adjusted) return sized
        // A tight absolute line-height would overlap once the font has been raised.
        return readerAbsoluteLineHeight.replace(sized) { match ->
            match.groupValues[1] + "max(" + match.groupValues[2] + match.groupValues[3] + ""
        }
    }

    return document
        .replace(Regex("""(?is)(<style\b[^>]*>)(.*?)(</style\s*>)""")) {
            // Inside style blocks only the text between braces is passed to adjustDeclarations, so
            // selectors and media-query preludes are never rewritten.
            it.groupValues[1] + readerCssDeclarations.replace(it.groupValues[2]) { block ->
                adjustDeclarations(block.value)
            } + it.groupValues[3]
        }
        .replace(Regex("")) { element ->
            element.value.replace(Regex("""(?is)(\s+style\s*=\s*)([\"'])(.*?)\2""")) { attribute ->
                attribute.groupValues[1] + attribute.groupValues[2] +
                    adjustDeclarations(attribute.groupValues[3]) + attribute.groupValues[2]
            }
        }
}

private val readerCssDeclarations =
    Regex("""[^{}]+(?=\})""")

private val readerFontSize =
    Regex("")

private val readerAbsoluteLineHeight =
    Regex("")

// Adds decoding="async" to image tags that do not declare a decoding mode.
internal fun addAsyncEmailImageHints(html: String): String =
    Regex("""(?is)<img\b[^>]*>""").replace(html) { match ->
        val tag = match.value
        // Tags that already declare any decoding mode are kept.
        if (Regex("""(?i)\bdecoding\s*=""").containsMatchIn(tag)) return@replace tag
        // The attribute goes before a self-closing slash: <img src="a.png"> becomes <img
        // src="a.png" decoding="async">, and a tag ending in /> keeps that ending after the new
        // attribute.
        val closingOffset = if (tag.endsWith("/>")) 2 else 1
        tag.dropLast(closingOffset) + " decoding=\"async\"" + tag.takeLast(closingOffset)
    }

internal fun emailHtmlHasRenderableContent(html: String): Boolean {
    // Blank input is never renderable.
    if (html.isBlank()) return false
    if (Regex("").containsMatchIn(html)) return true
    val visibleText = html
        .replace(Regex(""), " ")
        .replace(Regex("""(?is)<(script|style|head|title)\b[^>]*>.*?</\1\s*>"""), " ")
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .replace(Regex(""), "")
        .replace(Regex(""), " ")
        .trim()
    return visibleText.isNotEmpty()
}

internal fun scaleEmailCssFontSizes(html: String, percent: Int): String {
    // The percent is clamped to 80..150, so 200 acts as 150. At exactly 100 the input is returned
    // unchanged.
    val factor = percent.coerceIn(80, 150) / 100.0
    if (factor == 1.0) return html
    return Regex("").replace(html) { match ->
        val rounded = kotlin.math.round(match.groupValues[2].toDouble() * factor * 1000) / 1000
        val number = if (rounded % 1.0 == 0.0) {
            rounded.toInt().toString()
        } else {
            rounded.toString().trimEnd('0').trimEnd(*charArrayOf())
        }
        match.groupValues[1] + number + match.groupValues[3]
    }
}

internal fun isSafeExternalMailLink(url: String): Boolean =
    url.substringBefore(':', "").lowercase(java.util.Locale.ROOT) in setOf("http", "https", "mailto")

const val MOBILE_MAIL_READER_MARGIN = 12

internal fun containsRemoteImages(html: String): Boolean =
    remoteMailImageUrls(html).any()

/**
 * Hosts that cannot be parsed are dropped. Each remaining host is reduced to its registrable
 * domain and counted, with higher counts first and ties sorted by name.
 */
internal fun remoteImageProviders(html: String): List<RemoteImageProvider> {
    if (html.isBlank()) return emptyList()
    return remoteMailImageUrls(html)
        .mapNotNull { remoteImageHost(it)?.let(::registrableImageDomain) }
        .groupingBy { it }
        .eachCount()
        .map { (domain, artifacts) -> RemoteImageProvider(domain, artifacts) }
        .sortedWith(compareByDescending<RemoteImageProvider> { it.artifactCount }.thenBy { it.domain })
}

internal fun explicitlyLoadedImageDomains(html: String): Set<String> =
    Regex("""(?i)<!--morga-remote-images:explicit-domain:([a-z0-9.-]+)-->""")
        .findAll(html).map { it.groupValues[1].lowercase(java.util.Locale.ROOT) }.toSet()

internal fun imageProviderActions(
    html: String,
    trusted: Set<String>,
    i18n: MorgaI18n,
): Map<String, String> =
    (explicitlyLoadedImageDomains(html) - trusted).sorted().associateWith {
        i18n.text("mail.trust_image_provider", mapOf("domain" to it))
    }

private fun remoteImageHost(url: String): String? =
    url.substringAfter("://", "").substringBefore('/').substringBefore('?')
        .substringBefore('#').takeIf { it.isNotBlank() }
        ?.substringAfterLast('@')?.substringBefore(':')?.trim()
        ?.lowercase(java.util.Locale.ROOT)?.takeIf { it.isNotBlank() }

private fun registrableImageDomain(host: String): String {
    val labels = host.split(*charArrayOf()).filter { it.isNotBlank() }
    // Hosts with fewer than three labels are returned unchanged.
    if (labels.size < 3) return host
    val countryCodeOrganisation = labels.last().length == 2 &&
        labels[labels.size - 2] in setOf("", "", "", "", "", "", "")
    // Keeps the last two labels, or the last three when the top label has two letters and the
    // label before it is in the fixed set.
    val take = if (countryCodeOrganisation) 3 else 2
    return labels.takeLast(take).joinToString(".")
}
