/*
 * Builds the parent id and References chain for a reply. forReply reads the replied message's
 * headers and hands them to outgoing, which dedupes the ancestors, caps the chain and appends the
 * parent. Both methods return empty strings when no single valid Message-ID is found.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final record MailThreadHeaders(String parent, String references) {
    /**
     * Matches one angle-bracketed id of printable ASCII with exactly one @ and no nested brackets.
     */
    private static final Pattern MESSAGE_ID =
            Pattern.compile("<[!-~&&[^<>@]]+@[!-~&&[^<>@]]+>");

    static MailThreadHeaders forReply(Part replied) throws MessagingException {
        String parent = singleId(first(replied, "Message-ID"));
        if (parent.isEmpty()) return new MailThreadHeaders("", "");
        List<String> ancestors = ids(first(replied, "References"));
        // In-Reply-To is used only when References holds no valid id, and only if it holds exactly
        // one.
        if (ancestors.isEmpty()) ancestors = ids(singleId(first(replied, "In-Reply-To")));
        return outgoing(parent, String.join(" ", ancestors));
    }

    static MailThreadHeaders outgoing(String messageId, String previousReferences) {
        String parent = singleId(messageId);
        if (parent.isEmpty()) return new MailThreadHeaders("", "");

        LinkedHashSet<String> unique = new LinkedHashSet<>(ids(previousReferences));
        unique.remove(parent);
        List<String> chain = new ArrayList<>(unique);
        // Keep the original root and the newest ancestors, not an arbitrary middle slice.
        if (chain.size() > 20) chain.subList(1, chain.size() - 19).clear();
        chain.add(parent);
        return new MailThreadHeaders(parent, String.join(" ", chain));
    }

    private static String singleId(String value) {
        List<String> ids = ids(value);
        return ids.size() == 1 ? ids.get(0) : "";
    }

    private static List<String> ids(String value) {
        ArrayList<String> result = new ArrayList<>();
        Matcher matcher = MESSAGE_ID.matcher(value);
        while (matcher.find()) {
            String id = matcher.group();
            // Matched ids longer than 250 characters are silently dropped, so a header with only
            // such ids counts as empty.
            if (id.length() <= 250) result.add(id);
        }
        return result;
    }

    private static String first(Part part, String name) throws MessagingException {
        String[] values = part.getHeader(name);
        return values == null || values.length == 0 ? "" : values[0];
    }
}
