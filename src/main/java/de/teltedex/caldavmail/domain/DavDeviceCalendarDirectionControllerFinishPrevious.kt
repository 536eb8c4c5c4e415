/*
 * Any call fails with a direction-review-changed error and never returns normally.
 */
package de.teltedex.caldavmail.domain

private suspend fun DavDeviceCalendarDirectionController.finishPrevious(): Nothing =
    throw DavDeviceCalendarDirectionReviewChanged()
