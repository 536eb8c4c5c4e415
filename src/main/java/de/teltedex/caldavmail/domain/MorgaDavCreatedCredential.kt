package de.teltedex.caldavmail.domain

/**
 * A new hosted-DAV login as the cloud hands it out once: the password is shown to the user right
 * after creation and never again, so it is kept only in this value.
 */
data class MorgaDavCreatedCredential(
    val username: String,
    val password: String,
) {
    override fun toString(): String = "MorgaDavCreatedCredential(username=$username)"
}
