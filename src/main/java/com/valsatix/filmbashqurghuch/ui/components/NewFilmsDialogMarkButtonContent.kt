/*
 * Fills a button that marks films as watched, choosing its icon and label by whether any films are
 * selected.
 */
package com.valsatix.filmbashqurghuch.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsatix.filmbashqurghuch.R

/**
 * As a RowScope extension it can only be called inside Row-based content, such as a button's
 * content lambda.
 */
@Composable
internal fun RowScope.NewFilmsDialogMarkButtonContent(
    activeSelection: Set<String>
) {
    // An empty selection shows the done-all icon; any selection shows the filled check.
    Icon(
        imageVector = if (activeSelection.isEmpty()) Icons.Outlined.DoneAll else Icons.Filled.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    // With nothing selected the short mark-all text is used; otherwise the selection size, e.g. 3
    // for three ids, fills the selected-text format; maxLines keeps it one line.
    Text(
        text = if (activeSelection.isEmpty()) stringResource(R.string.mark_all_watched_short)
        else stringResource(R.string.mark_selected_watched_short, activeSelection.size),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}
