/*
 * Value key that treats two calendar attachments as equal when name, MIME type and Base64 data all
 * match.
 */
package de.teltedex.caldavmail.protocol;

record AttachmentKey(String name, String mimeType, String data) {
}
