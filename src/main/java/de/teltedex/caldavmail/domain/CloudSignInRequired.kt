package de.teltedex.caldavmail.domain

/** The cloud no longer accepts the session's tokens; only a new sign-in helps. */
class CloudSignInRequired(cause: Throwable? = null) :
    IllegalStateException("Bitte erneut bei der MOrga-Cloud anmelden.", cause)
