package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The star beside a calendar's visibility eye: a favorite calendar is offered first when an
 * event is created. Sized like [CalendarVisibilityButton], so the two line up in a row.
 */
@Composable
fun CalendarFavoriteButton(
    favorite: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    val label = tr("settings.favorite")
    IconToggleButton(
        checked = favorite,
        onCheckedChange = onChange,
        modifier = Modifier.size(36.dp).semantics { contentDescription = label },
        enabled = enabled,
    ) {
        Icon(if (favorite) Icons.Filled.Star else Icons.Outlined.StarBorder, contentDescription = null)
    }
}
