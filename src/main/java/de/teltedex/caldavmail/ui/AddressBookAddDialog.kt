package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.CardDavBook
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.defaultMorgaCloudController

import kotlinx.coroutines.launch

/**
 * Asks for a new book's name and, unless it is a book of the cloud account ([isCloudAccount]),
 * for the CardDAV server it mirrors, if any: the server's books are found from its URL and login,
 * and one is picked; without a server address the book has none (the MOrga books of Settings →
 * Contacts ignore a server). [onConfirm] gets the name and the connection (null for a book without a server); it
 * is called only once the account has no device sources left whose server is unknown, so one
 * collection never reaches the account twice.
 */
@Composable
fun AddressBookAddDialog(
    isCloudAccount: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, AddressBookSource?) -> Unit,
) {
    val cloud = remember { defaultMorgaCloudController() }
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<CardDavBook?>(null) }
    val discovered = remember { mutableStateOf(emptyList<CardDavBook>()) }
    val unclassified = remember { mutableStateOf(emptyList<ContactSourceLink>()) }
    val pendingSource = remember { mutableStateOf<AddressBookSource?>(null) }
    val error = remember { mutableStateOf("") }
    val linkError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val source = AddressBookSource(url.trim(), username.trim(), password, picked?.writable ?: true, picked?.preferredVCardVersion)

    fun launch(action: suspend () -> Unit) {
        busy.value = true
        error.value = ""
        linkError.value = null
        scope.launch { action() }
    }

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(tr("contacts.add_book")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text(tr("contacts.name")) }, singleLine = true)
                if (!isCloudAccount) {
                    OutlinedTextField(url, { url = it; picked = null }, label = { Text(tr("account.server_url")) }, singleLine = true)
                    OutlinedTextField(username, { username = it }, label = { Text(tr("account.username")) }, singleLine = true)
                    OutlinedTextField(
                        password, { password = it }, label = { Text(tr("account.password")) }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    TextButton(
                        onClick = { launch { discoverAddressBooks(source, discovered, error, busy) } },
                        enabled = !busy.value && url.isNotBlank(),
                    ) { Text(tr("common.search")) }
                    discovered.value.forEach { book ->
                        TextButton(onClick = { picked = book; url = book.url; if (name.value.isBlank()) name.value = book.name }) {
                            Text(if (book == picked) "✓ ${book.name.ifBlank { book.url }}" else book.name.ifBlank { book.url })
                        }
                    }
                }
                // Device sources of the account whose server is unknown: each is assigned to this
                // server or not before the book can be added.
                pendingSource.value?.let { pending ->
                    unclassified.value.forEach { link ->
                        TextButton(
                            onClick = { launch { addressBookAddDialogSubmit(cloud, link, pending, i18n, linkError, pendingSource, busy) } },
                            enabled = !busy.value,
                        ) { Text("${tr("contacts.carddav_assign")}: ${link.label}") }
                    }
                }
                (error.value.ifEmpty { null } ?: linkError.value)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (isCloudAccount || url.isBlank()) onConfirm(name.value.trim(), null)
                    else launch { createAddressBook(cloud, source, onConfirm, i18n, unclassified, name, pendingSource, error, busy) }
                },
                enabled = !busy.value && name.value.isNotBlank(),
            ) { Text(tr("button.add")) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy.value) { Text(tr("common.cancel")) } },
    )
}
