/*
 * Draws a film row's 24dp selection marker: a check circle in the secondary color when selected,
 * an empty outlined circle in the outline color otherwise.
 */
package com.valsatix.filmbashqurghuch.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun NewFilmRowSelectionIcon(isSelected: Boolean) {
    // A null content description makes accessibility services treat the icon as decorative.
    Icon(
        imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = if (isSelected) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.outline
    )
}
