/*
 * Draws a horizontal row of pill-shaped filter chips and keeps their selection in a MutableState
 * that the caller owns and passes in. Each chip is built from a fixed list of filter and label
 * pairs, where null stands for "All". A chip compares its filter with the state's current value to
 * choose its container colour, text colour and border. Tapping a chip writes the state, so
 * anything reading that state recomposes with the new selection.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R

@Composable
internal fun FilterRow(activeFilter: MutableState<HomeFilter?>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // null = no filter, shows everything
        val filters = listOf<Pair<HomeFilter?, String>>(
            null to stringResource(R.string.filter_all),
            HomeFilter.THIS_WEEK to stringResource(R.string.filter_this_week),
            HomeFilter.YESTERDAY to stringResource(R.string.filter_yesterday),
            HomeFilter.TODAY to stringResource(R.string.filter_today)
        )
        // Check if current activeFilter matches this chip's filter.
        // null filter (All) is active when activeFilter is null.
        val currentFilter = activeFilter.value
        // Chips are laid out in list order, left to right: All, this week, yesterday, today.
        filters.forEach { (filter, label) ->
            val isSelected = currentFilter == filter
            val containerColor = if (isSelected) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                Color.Transparent
            }
            val contentColor = if (isSelected) {
                MaterialTheme.colorScheme.onSecondaryContainer
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
            val border = if (isSelected) {
                BorderStroke(1.dp, MaterialTheme.colorScheme.secondary)
            } else {
                // The unselected border uses the outline colour at half alpha so the chip stays
                // visible over its transparent container.
                BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
            }
            // Tapping the active chip again clears the filter
            val onClick = remember(filter) {
                { activeFilter.value = if (filter == null) null else if (activeFilter.value == filter) null else filter }
            }
            Surface(
                onClick = onClick,
                modifier = Modifier.padding(end = 8.dp),
                shape = RoundedCornerShape(50),
                color = containerColor,
                border = border
            ) {
                ChipLabel(label, contentColor)
            }
        }
    }
}

/**
 * Filter chip label.
 */
@Composable
private fun ChipLabel(label: String, contentColor: Color) {
    // This padding sets the chip's inner spacing, because the Surface adds no padding of its own.
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = contentColor
        )
    }
}
