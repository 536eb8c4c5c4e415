package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.VCardDocument

/**
 * The fields of one version of a card in a conflict review, one line each (kind and value, as the
 * contact reader lists them), so the two versions can be compared field by field.
 */
@Composable
internal fun ContactProperties(card: VCardDocument) {
    card.contactFields.forEach { field ->
        val value = field.values.flatten().filter(String::isNotBlank).joinToString(" ")
        if (value.isNotEmpty()) Text("${field.kind.name}: $value", style = MaterialTheme.typography.bodyMedium)
    }
}
