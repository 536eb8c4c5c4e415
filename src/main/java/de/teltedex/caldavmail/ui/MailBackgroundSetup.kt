/*
 * True when updated supports mail with notifyNewMail on, and previous is null or had it off.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.supportsMail

internal fun mailBackgroundSetupNeeded(previous: AccountDraft?, updated: AccountDraft): Boolean =
    supportsMail(updated) && updated.notifyNewMail && previous?.notifyNewMail != true
