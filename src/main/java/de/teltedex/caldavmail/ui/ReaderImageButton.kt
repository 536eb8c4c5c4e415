/*
 * Lists the three buttons that reader image actions are grouped under.
 */
package de.teltedex.caldavmail.ui

enum class ReaderImageButton {
    LOAD_IMAGES,
    MORE_CONTENT,
    TRUST_SENDER,
}
