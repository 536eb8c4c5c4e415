package de.teltedex.caldavmail.domain

// Thrown when device or remote state changed since the review.
class DavDeviceCalendarDirectionReviewChanged :
    IllegalStateException("device.calendar.direction.review_changed")
