/*
 * Looks up email contact suggestions in the Android contacts provider, after obtaining the
 * read-contacts permission. requestPermission returns at once if the permission is already
 * granted; otherwise it stores a CompletableDeferred on CalendarEditorBridge and suspends until
 * that deferred is completed. search runs on the IO dispatcher, requires every search term to
 * match an email address or display name, drops duplicate addresses, and then reformats names
 * using the stored name-display preference.
 */
package de.teltedex.caldavmail.domain

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AndroidContactSuggestionGateway : ContactSuggestionGateway {
    private val context: Context get() = AndroidStorageEnvironment.applicationContext()

    override suspend fun requestPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS,
            ) == PackageManager.PERMISSION_GRANTED
        ) return true
        // Without a current activity no permission dialog can be shown, so the answer is false.
        val activity = CalendarEditorBridge.activity.get() ?: return false
        val deferred = CompletableDeferred<Boolean>()
        // Cancelling the earlier pending deferred leaves only the newest request waiting for a
        // result.
        CalendarEditorBridge.contactPermission?.cancel()
        CalendarEditorBridge.contactPermission = deferred
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.READ_CONTACTS),
            4104,
        )
        return deferred.await()
    }

    override suspend fun search(query: String, limit: Int): List<ContactSuggestion> {
        return withContext(Dispatchers.IO) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_CONTACTS,
                ) != PackageManager.PERMISSION_GRANTED
            ) return@withContext emptyList()
            val tokens = contactSearchTerms(query)
            // A query whose terms join to fewer than two characters, such as the single term "a",
            // yields no suggestions.
            if (tokens.joinToString(" ").length < 2) return@withContext emptyList()

            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            )
            // Each term becomes two LIKE tests combined with OR, and the groups are joined with
            // AND, so two terms need four arguments.
            val selection = tokens.joinToString(" AND ") {
                "(${ContactsContract.CommonDataKinds.Email.DATA} LIKE ? ESCAPE '\\' OR " +
                    "${ContactsContract.CommonDataKinds.Email.DISPLAY_NAME} LIKE ? ESCAPE '\\')"
            }
            // Escape LIKE wildcards so the terms match literally
            val args = tokens.flatMap {
                // Backslashes are escaped first so the escapes added afterwards are not doubled;
                // for example "a_b" becomes "%a\_b%".
                val like = "%${it.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}%"
                listOf(like, like)
            }.toTypedArray()
            val sort =
                "${ContactsContract.CommonDataKinds.Email.DISPLAY_NAME} COLLATE NOCASE ASC"
            val cursor = try {
                context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    projection,
                    selection,
                    args,
                    sort,
                )
            } catch (_: SecurityException) {
                return@withContext emptyList()
            }

            val result = mutableListOf<ContactSuggestion>()
            val contactIds = mutableListOf<Long>()
            // The limit is clamped to 1..20, so 0 asks for one row and 50 asks for twenty.
            val wantedLimit = limit.coerceIn(1, 20)
            cursor?.use {
                while (result.size < wantedLimit && it.moveToNext()) {
                    val rawName = it.getString(0) ?: ""
                    val email = it.getString(1).orEmpty().trim()
                    if (email.isBlank()) continue
                    // The duplicate check ignores case, so the first row in name order keeps the
                    // address.
                    if (result.any { suggestion -> suggestion.emailAddress.equals(email, true) }) continue
                    result += ContactSuggestion(rawName, email)
                    // contactIds stays index-aligned with result, and the mapping below relies on
                    // that alignment.
                    contactIds += it.getLong(2)
                }
            }
            val display = defaultPreferencesStore().loadContactNameDisplay()
            val names = readAndroidContactNames(context.contentResolver, contactIds.toSet())
            // A contact with no entry in names is passed to format as null together with the raw
            // provider name.
            result.mapIndexed { index, suggestion ->
                suggestion.copy(
                    displayName = display.format(names.byContact[contactIds[index]], suggestion.displayName),
                )
            }
        }
    }
}
