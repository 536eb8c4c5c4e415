package de.teltedex.caldavmail.protocol;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds remote-image references in mail HTML lexically. */
public final class MailImageReferences {

    public static final String SENDER_POLICY_MARKER =
            "<!--morga-remote-images:sender-domain-v5-->";

    // Quotes prevent a quoted `>` (e.g. `<img title="a > b">`) from
    // truncating the body capture.
    private static final String TAG_BODY = "(?:[^<>\"']++|\"[^\"]*\"|'[^']*')*+";
    /**
     * Alternatives are tried at each position in order: a comment is consumed whole, so tags
     * inside it are never scanned. A style/script/textarea/title/iframe block is also consumed
     * whole, which hides markup in its content; only style content (group 2) is later read as CSS.
     * Any other tag gives its name in group 3 and its attribute text in group 4.
     */
    private static final Pattern HTML = Pattern.compile(
            // a raw `<` inside a comment must not swallow the rest of the document
            "(?is)<!--.*?(?:-->|\\z)"
                    // quoted > must not truncate a tag; unterminated blocks run to the end
                    + "|<(style|script|textarea|title|iframe)\\b" + TAG_BODY + ">(.*?)(?:</\\1\\s*>|\\z)"
                    + "|<([a-z][a-z0-9:-]*)\\b(" + TAG_BODY + ")>");
    /**
     * The value is in group 2 (double-quoted), 3 (single-quoted) or 4 (unquoted); valueGroup and
     * the quoted-src test depend on this numbering.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "(?is)([a-z_:][-a-z0-9_:.]*)\\s*=\\s*"
                    + "(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>]+))");
    /**
     * Groups 1-3 hold a url() value, group 4 a property name and group 5 a declaration separator;
     * comments and quoted strings match no group.
     */
    private static final Pattern CSS = Pattern.compile(
            // strings must not split a comment; an unterminated /* must not discard
            // later remote resources; quoted values keep later `;` `{` `}` bytes
            // from clearing the active declaration
            "(?is)/\\*.*?(?:\\*/|\\z)"
                    + "|\\burl\\(\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'()]+))\\s*\\)"
                    + "|\"[^\"]*\"|'[^']*'"
                    + "|([a-z-][a-z0-9-]*)\\s*:|([;{}])");
    private static final Set<String> BACKGROUND_TAGS = Set.of("table", "tr", "td", "th");

    private MailImageReferences() {
    }

    /**
     * Each URL appears once, in first-seen order, in an unmodifiable list.
     */
    public static List<String> remoteUrls(String html) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (Source source : remoteSources(html)) {
            result.add(source.url());
        }
        return List.copyOf(result);
    }

    /**
     * Duplicates are kept, and each source carries offsets into html of the trimmed raw value.
     */
    static List<Source> remoteSources(String html) {
        ArrayList<Source> result = new ArrayList<>();
        Matcher token = HTML.matcher(html);
        while (token.find()) {
            if ("style".equalsIgnoreCase(token.group(1))) {
                cssSources(html, token.start(2), token.end(2), result);
            }
            if (token.group(3) == null) {
                continue;
            }
            String tag = token.group(3).toLowerCase(java.util.Locale.ROOT);
            Matcher attribute = ATTRIBUTE.matcher(html).region(token.start(4), token.end(4));
            while (attribute.find()) {
                String name = attribute.group(1).toLowerCase(java.util.Locale.ROOT);
                int group = valueGroup(attribute, 2);
                int start = attribute.start(group);
                int end = attribute.end(group);
                if (name.equals("style") && !tag.equals("body")) {
                    cssSources(html, start, end, result);
                } else if (name.equals("src") && tag.equals("img")) {
                    // Only a quoted src value may be cleared while a fetch is pending.
                    addSource(html, start, end, group != 4, result);
                } else if (name.equals("background") && BACKGROUND_TAGS.contains(tag)) {
                    addSource(html, start, end, false, result);
                }
            }
        }
        return result;
    }

    private static void cssSources(String html, int start, int end, List<Source> result) {
        Matcher token = CSS.matcher(html).region(start, end);
        boolean background = false;
        while (token.find()) {
            if (token.group(4) != null) {
                String property = token.group(4);
                background = property.equalsIgnoreCase("background")
                        || property.equalsIgnoreCase("background-image");
            } else if (token.group(5) != null) {
                background = false;
            } else if (background) {
                int group = valueGroup(token, 1);
                // Comment and string tokens match none of groups 1-3, so valueGroup returns 3 with
                // start -1.
                if (token.start(group) >= 0) {
                    addSource(html, token.start(group), token.end(group), false, result);
                }
            }
        }
    }

    /**
     * Returns the first matched group of three consecutive groups, or the third even if it is
     * unmatched; callers must check start >= 0 where none may match.
     */
    private static int valueGroup(Matcher match, int first) {
        if (match.start(first) >= 0) return first;
        return match.start(first + 1) >= 0 ? first + 1 : first + 2;
    }

    private static void addSource(String raw, int start, int end,
                                  boolean canClearWhilePending, List<Source> result) {
        while (start < end && Character.isWhitespace(raw.charAt(start))) start++;
        while (end > start && Character.isWhitespace(raw.charAt(end - 1))) end--;
        // Strip entity-encoded quotes around the value, as in `url(&quot;...&quot;)`.
        if (raw.regionMatches(true, start, "&quot;", 0, 6)
                && end - start > 12 && raw.regionMatches(true, end - 6, "&quot;", 0, 6)) {
            start += 6;
            end -= 6;
        }
        if (!(end - start > 7 && raw.regionMatches(true, start, "http://", 0, 7))
                && !(end - start > 8 && raw.regionMatches(true, start, "https://", 0, 8))) {
            return;
        }
        // Only &amp; is decoded, so url can be shorter than end - start; the offsets stay on the
        // raw text.
        String url = raw.substring(start, end).replace("&amp;", "&");
        try {
            URI address = URI.create(url);
            String host = address.getHost();
            // Values with no host, with user info, or with host mail.invalid or a subdomain of it
            // are dropped.
            if (host == null || address.getUserInfo() != null
                    || host.equalsIgnoreCase("mail.invalid")
                    || host.toLowerCase(java.util.Locale.ROOT).endsWith(".mail.invalid")) {
                return;
            }
            result.add(new Source(start, end, url, canClearWhilePending));
        } catch (IllegalArgumentException ignored) {
            // Not a valid URI; skip it.
        }
    }

    record Source(int start, int end, String url, boolean canClearWhilePending) {
    }
}
