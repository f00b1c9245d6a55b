/*
 * Draws one settings row for the app lock, with a tinted shape at the start, a title and
 * description in the middle, and the current mode label at the end. The label text comes from the
 * caller, while the lock mode state only picks the label's color, so the two need to stay in step.
 * Reading lockMode.value during composition makes the row recompose when the mode changes.
 */
package com.valsatix.filmbashqurghuch.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.util.AppLockStore

@Composable
internal fun ColumnScope.LockModeSetting(
    lockModeLabel: String,
    lockMode: State<String>
) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            modifier = Modifier.padding(end = 12.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
        }
        // The weight fills the width left over in the row, which pushes the mode label to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.lock_settings),
                style = MaterialTheme.typography.titleMedium,
            )

            Spacer(modifier = Modifier.height(2.dp))

            Text(
                text = stringResource(R.string.lock_desc),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        Text(
            lockModeLabel,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            color = if (lockMode.value == AppLockStore.MODE_OFF) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.primary
            }
        )
    }
}
