/*
 * Bundles a mailbox list's paging state with its loadOlder and removeRows callbacks.
 */
package de.teltedex.caldavmail.ui

private class MailboxPaging(val canLoadOlder: Boolean, val loading: Boolean, val error: String?, val loadOlder: () -> Unit, val removeRows: (String, String, Long, Set<String>) -> Unit)
