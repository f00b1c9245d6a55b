/*
 * Draws the PIN check step in a padded box. Each PIN entered in PinPanel is passed to validate. A
 * true result calls onSuccess, and a false result puts wrongPin into the caller-owned error for
 * PinPanel to show.
 */
package com.valsatix.filmbashqurghuch.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R

@Composable
internal fun ColumnScope.PinVerifyDialogCardContent(
    validate: (String) -> Boolean,
    onSuccess: () -> Unit,
    error: MutableState<String?>,
    wrongPin: String
) {
    Box(modifier = Modifier.padding(24.dp)) {
        // Keyed on all three inputs, so a change to any of them replaces the remembered handler.
        // error is written through its state when the handler runs.
        val onPinEntered: (String) -> Unit = remember(validate, onSuccess, wrongPin) {
            { pin ->
                if (validate(pin)) {
                    onSuccess()
                } else {
                    error.value = wrongPin
                }
            }
        }
        
        PinPanel(
            title = stringResource(R.string.lock_enter_pin),
            error = error.value,
            onPinEntered = onPinEntered
        )
    }
}
