/*
 * Dialog shell that asks for the current PIN. It owns the error state and passes it to
 * PinVerifyDialogCardContent with the caller's validate and onSuccess and the wrong-PIN text, with
 * a Cancel button below.
 */
package com.valsatix.filmbashqurghuch.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.valsatix.filmbashqurghuch.R

/** Joriy PIN ni so'raydigan dialog: validate qabul qilsa onSuccess chaqiriladi. */
@Composable
fun PinVerifyDialog(
    onDismiss: () -> Unit,
    validate: (String) -> Boolean,
    onSuccess: () -> Unit
) {
    // Kept in this function, so the error lasts until PinVerifyDialog leaves composition.
    val error = remember { mutableStateOf<String?>(null) }
    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(28.dp)) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                PinVerifyDialogCardContent(
                    validate = validate,
                    onSuccess = onSuccess,
                    error = error,
                    wrongPin = stringResource(R.string.lock_wrong_pin)
                )
                // Cancel only calls onDismiss; onSuccess is not reached this way.
                TextButton(onClick = onDismiss, modifier = Modifier.padding(bottom = 8.dp)) {
                    Text(stringResource(R.string.action_cancel))
                }
            }
        }
    }
}
