package de.teltedex.caldavmail.domain

/**
 * Opaque position of an account-wide search. Only the reader that made a cursor understands it,
 * so the UI can page on without knowing how the server search resumes.
 */
interface AccountMailSearchCursor
