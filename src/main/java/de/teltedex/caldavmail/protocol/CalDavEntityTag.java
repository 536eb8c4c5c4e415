/*
 * Checks ETag values, rejecting weak tags, control characters and bad entity-tag characters, and
 * reduces a valid tag to its text between the quotes. equivalent compares those texts exactly, and
 * forIfMatch returns the trimmed original for a valid tag or an empty string otherwise.
 */
package de.teltedex.caldavmail.protocol;

/**
 * Accepts only strong ETag values made of valid entity-tag characters.
 * Valid identity is case-sensitive and excludes W/.
 */
public final class CalDavEntityTag {
  private CalDavEntityTag() {}

  public static String identity(String tag) {
    if (tag == null || tag.chars().anyMatch(ch -> ch < 0x20 || ch == 0x7f))
      return null;
    String value = tag.trim();
    // The W/ prefix is matched case-sensitively. Unquoted tags also reject bytes above 0x7e, '*',
    // ',' and backslash, while "" yields an empty identity.
    if (value.isEmpty() || value.regionMatches(false, 0, "W/", 0, 2))
      return null;
    boolean quoted = value.charAt(0) == '"';
    if (quoted && (value.length() < 2 || value.charAt(value.length() - 1) != '"'))
      return null;
    String opaque = quoted ? value.substring(1, value.length() - 1) : value;
    for (int i = 0; i < opaque.length(); ++i) {
      char c = opaque.charAt(i);
      if (!(c == 0x21
          || (c >= 0x23 && c <= 0x7e)
          || (c >= 0x80 && c <= 0xff))
          || (!quoted && (c > 0x7e || c == '*' || c == ',' || c == '\\')))
        return null;
    }
    return opaque;
  }

  public static String forIfMatch(String tag) {
    return identity(tag) == null ? "" : tag.trim();
  }

  public static boolean equivalent(String left, String right) {
    String a = identity(left);
    String b = identity(right);
    return a != null && a.equals(b);
  }
}
