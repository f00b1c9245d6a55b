/*
 * Update prompt in two parts: a suspend helper that writes UpdateChecker's result into
 * caller-owned state, and the dialog body the caller shows when that state is non-null. The body
 * shows the version name, an optional changelog and two buttons. It performs no action of its own;
 * dismissing and updating are left to the callbacks.
 */
package com.valsatix.filmbashqurghuch.ui.navigation

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.network.UpdateChecker

/** Runs the update check; a null result (no newer version or no source) leaves no dialog. */
suspend fun navigationUpdateCheck(
    context: Context,
    updateInfo: MutableState<UpdateChecker.UpdateInfo?>
) {
    // Assigns even a null result, so a check that finds no newer version clears an earlier result;
    // the network work runs inside check on the IO dispatcher.
    updateInfo.value = UpdateChecker.check(context)
}

/** Yangi versiya dialogining ichki qismi: nom, versiya, o'zgarishlar va ikki tugma. */
@Composable
fun updateDialogContent(
    info: UpdateChecker.UpdateInfo,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit
) {
    Column(modifier = Modifier.padding(24.dp)) {
        Text(
            text = stringResource(R.string.update_available),
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            text = info.versionName,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(top = 4.dp)
        )
        // A missing changelog arrives as an empty string from UpdateChecker, and a blank one shows
        // no text at all.
        if (info.changelog.isNotBlank()) {
            Text(
                text = info.changelog,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 12.dp)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.End
        ) {
            // Both buttons only call their callbacks; closing the dialog and fetching the APK
            // happen in the caller.
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_later)) }
            TextButton(onClick = onUpdate) { Text(stringResource(R.string.update_now)) }
        }
    }
}
