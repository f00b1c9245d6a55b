/*
 * Draws a compact select-all label with a done-all icon, tinting both icon and text
 * on-secondary-container when everything is selected and on-surface-variant otherwise; it has no
 * click handling of its own.
 */
package com.valsatix.filmbashqurghuch.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsatix.filmbashqurghuch.R

/**
 * allSelected changes only the colors; the icon and text stay the same in both states.
 */
@Composable
internal fun NewFilmsDialogSelectAllRow(
    allSelected: Boolean
) {
    // Padded 12dp at the sides and 8dp above and below, with children start-aligned and vertically
    // centred.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Outlined.DoneAll,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (allSelected) MaterialTheme.colorScheme.onSecondaryContainer
            else MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(5.dp))
        // The text color uses the same condition as the icon tint, so both switch together.
        Text(
            text = stringResource(R.string.select_all),
            color = if (allSelected) MaterialTheme.colorScheme.onSecondaryContainer
            else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}
