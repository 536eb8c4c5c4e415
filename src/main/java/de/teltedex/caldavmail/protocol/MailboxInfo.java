/*
 * Immutable description of one mail folder as a folder list shows it: its names, unread and total
 * counts, role, hierarchy delimiter and whether it can be selected. The constructor replaces a
 * null role with CUSTOM and a null delimiter with "", so those two getters never return null.
 * Every other value is stored as given.
 */
package de.teltedex.caldavmail.protocol;

/**
 * One IMAP folder as listed. The five-argument form is for a folder opened directly (the inbox),
 * which is selectable and whose delimiter was not listed.
 */
public final class MailboxInfo {
    private final String fullName;
    private final String displayName;
    /**
     * Counts are stored as passed, with no range check, so any int comes back unchanged, a
     * negative one included.
     */
    private final int unreadCount;
    private final int totalCount;
    private final MailboxRole role;
    private final String hierarchyDelimiter;
    private final boolean selectable;

    /**
     * Delegates with an empty delimiter and selectable set to true, the values the class comment
     * gives for a folder opened directly.
     */
    public MailboxInfo(String fullName, String displayName, int unreadCount, int totalCount, MailboxRole role) {
        this(fullName, displayName, unreadCount, totalCount, role, "", true);
    }

    public MailboxInfo(String fullName, String displayName, int unreadCount, int totalCount, MailboxRole role,
                       String hierarchyDelimiter, boolean selectable) {
        this.fullName = fullName;
        this.displayName = displayName;
        this.unreadCount = unreadCount;
        this.totalCount = totalCount;
        this.role = role == null ? MailboxRole.CUSTOM : role;
        this.hierarchyDelimiter = hierarchyDelimiter == null ? "" : hierarchyDelimiter;
        this.selectable = selectable;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public MailboxRole getRole() {
        return role;
    }

    public String getHierarchyDelimiter() {
        return hierarchyDelimiter;
    }

    public boolean isSelectable() {
        return selectable;
    }
}
