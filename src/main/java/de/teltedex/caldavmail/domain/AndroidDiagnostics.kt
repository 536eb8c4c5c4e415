package de.teltedex.caldavmail.domain

/**
 * Returns the singleton; the first use logs the environment once.
 */
actual fun defaultDiagnosticService(): DiagnosticService = AndroidDiagnosticService
