/*
 * Selects which side, local or DAV, a copy takes its data from.
 */
package de.teltedex.caldavmail.domain

enum class MorgaDavCopySource { LOCAL, DAV }
