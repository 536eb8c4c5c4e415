/*
 * Lets the user pick a file and appends it to the mail draft being edited. The picker runs outside
 * the draftActions lock. Once a file comes back, the lock covers capturing the editor body,
 * building the draft, choosing local or remotely loaded MIME, appending, updating state and
 * staging to the outbox. Failures other than cancellation land in error, and pickingAttachment is
 * cleared on every exit.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.defaultCalendarAttachmentPicker
import de.teltedex.caldavmail.domain.defaultMailDraftRepository
import de.teltedex.caldavmail.domain.appendMailAttachment
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal suspend fun pickMailAttachment(
  draftActions: Mutex,
  outbox: MailOutbox,
  bodySnapshot: MailEditorSnapshot,
  i18n: MorgaI18n,
  body: MutableState<MailEditorBody>,
  bodyEdited: MutableState<Boolean>,
  edited: MutableState<Boolean>,
  initialDraft: MailDraft,
  confirmedDraft: MutableState<MailDraft>,
  attachmentMime: MutableState<String>,
  senderAccount: MutableState<AccountDraft>,
  to: MutableState<TextFieldValue>,
  cc: MutableState<TextFieldValue>,
  bcc: MutableState<TextFieldValue>,
  subject: MutableState<TextFieldValue>,
  fromAlias: MutableState<String>,
  addedAttachments: MutableState<List<String>>,
  error: MutableState<String?>,
  pickingAttachment: MutableState<Boolean>,
) {
  try {
    // Picked files are limited to 10 MiB.
    val attachment = defaultCalendarAttachmentPicker()
      .pick(10_485_760)
    // A null pick skips all draft changes; the finally block still clears the picking flag.
    if (attachment != null) {
      draftActions.withLock {
        captureBody(bodySnapshot, i18n, body, bodyEdited, edited)
        val draft = currentDraft(
          initialDraft, confirmedDraft, attachmentMime, senderAccount,
          to, cc, bcc, subject, body, fromAlias,
        )
        // A draft stored remotely without local MIME is loaded before the attachment is appended.
        val baseMime = if (draft.encodedMime.isNotBlank() || draft.remoteUid.isBlank()) {
          draft.encodedMime
        } else {
          val account = checkNotNull(senderAccount.value)
          defaultMailDraftRepository().load(
            account, draft.remoteMailboxId, draft.remoteUid, draft.remoteUidValidity,
          ).encodedMime
        }
        val updatedMime = appendMailAttachment(baseMime, attachment)
        attachmentMime.value = updatedMime
        addedAttachments.value = addedAttachments.value + attachment.fileName
        edited.value = true
        if (senderAccount.value != null) {
          // The draft is rebuilt because attachmentMime changed, so staging the earlier draft
          // would leave out the new attachment. Staging happens only when a sender account is set.
          outbox.stage(currentDraft(
            initialDraft, confirmedDraft, attachmentMime, senderAccount,
            to, cc, bcc, subject, body, fromAlias,
          ))
        }
        Unit
      }
    }
  } catch (caught: CancellationException) {
    // Rethrown so coroutine cancellation propagates instead of being shown as an error. This catch
    // must come before the general Exception catch.
    throw caught
  } catch (caught: Exception) {
    error.value = safeUiError(caught)
  } finally {
    pickingAttachment.value = false
  }
}
