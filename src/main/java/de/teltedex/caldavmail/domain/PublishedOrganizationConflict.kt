/*
 * Thrown by PublishedContact.applyTo when protected organization fields would be reassigned.
 */
package de.teltedex.caldavmail.domain

internal class PublishedOrganizationConflict : IllegalStateException()
