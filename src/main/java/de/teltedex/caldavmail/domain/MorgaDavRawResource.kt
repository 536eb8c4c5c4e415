/*
 * Carries one resource's URI, revision, deletion flag, optional etag and optional Base64 content.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavRawResource(
    val uri: String,
    val revision: Long,
    val deleted: Boolean,
    val etag: String?,
    val resourceBase64: String?,
) {
    /**
     * Prints only revision and deleted, so uri, etag and content never appear in text output.
     */
    override fun toString(): String {
        return "MorgaDavRawResource(revision=$revision, deleted=$deleted, [redacted])"
    }
}
