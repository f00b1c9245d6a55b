/*
 * Draws the PIN setup step in a padded box, asking for a PIN twice through PinPanel and calling
 * onPinSet only when both entries match. The caller owns firstPin and error, and firstPin being
 * null means the first entry is still pending.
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
internal fun ColumnScope.PinSetupDialogCardContent(
    firstPin: MutableState<String?>,
    error: MutableState<String?>,
    mismatch: String,
    onPinSet: (String) -> Unit
) {
    Box(modifier = Modifier.padding(24.dp)) {
        // A null firstPin shows the set prompt; any stored value shows the confirm prompt.
        val title = if (firstPin.value == null) stringResource(R.string.lock_set_pin) else stringResource(R.string.lock_confirm_pin)
        
        // The first entry is stored; the second must match it, otherwise setup starts over.
        val onPinEntered: (String) -> Unit = remember(onPinSet, mismatch) {
            { pin ->
                if (firstPin.value == null) {
                    firstPin.value = pin
                    // Clears a mismatch message left from the previous round once a new first PIN
                    // arrives.
                    error.value = null
                } else {
                    // firstPin is read when the handler runs, so the comparison uses the current
                    // entry.
                    if (firstPin.value == pin) {
                        onPinSet(pin)
                    } else {
                        // Resetting to null switches the title back to the set prompt.
                        firstPin.value = null
                        error.value = mismatch
                    }
                }
            }
        }
        
        PinPanel(
            title = title,
            error = error.value,
            onPinEntered = onPinEntered
        )
    }
}
