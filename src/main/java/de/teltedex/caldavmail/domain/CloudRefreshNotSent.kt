package de.teltedex.caldavmail.domain

/**
 * The refresh never reached the cloud, so the saved tokens are still valid and the prepared
 * refresh token may be sent again later.
 */
class CloudRefreshNotSent(cause: Throwable? = null) :
    IllegalStateException("Die MOrga-Cloud ist nicht erreichbar.", cause)
