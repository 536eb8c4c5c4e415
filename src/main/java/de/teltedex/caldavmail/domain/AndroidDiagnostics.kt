/*
 * Supplies the shared Android service object as the default implementation.
 */
package de.teltedex.caldavmail.domain

fun defaultDiagnosticService(): DiagnosticService = AndroidDiagnosticService
