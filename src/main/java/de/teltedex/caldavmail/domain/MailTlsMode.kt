/*
 * Three connection security choices, with DEFAULT kept apart from explicit TLS and STARTTLS.
 */
package de.teltedex.caldavmail.domain

enum class MailTlsMode { DEFAULT, TLS, STARTTLS }
