/*
 * Covers the whole screen with a lock icon above a PinPanel. It owns the error text and sends each
 * complete entry from the panel to onVerify, so the caller decides which PIN is correct and what
 * success means.
 */
package com.valsatix.filmbashqurghuch.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R

/**
 * Full-screen lock: stays until onVerify accepts a PIN, then calls onSuccess. A rejected PIN
 * shows the wrong-PIN message and the panel waits for the next attempt.
 */
@Composable
fun PinLockOverlay(
    title: String,
    onVerify: (String) -> Boolean,
    onSuccess: () -> Unit
) {
    // Owned here, not in PinPanel, because the panel only displays the error; null hides the
    // message.
    var error by remember { mutableStateOf<String?>(null) }
    // Resolved during composition, since stringResource cannot be called from inside the entry
    // callback.
    val wrongPin = stringResource(R.string.lock_wrong_pin)
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(
                Icons.Outlined.Lock,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(16.dp))
            PinPanel(
                title = title,
                error = error,
                onPinEntered = { pin ->
                    if (onVerify(pin)) {
                        // Cleared before onSuccess, so no stale message remains if the caller
                        // keeps the overlay composed.
                        error = null
                        onSuccess()
                    } else {
                        // The same text is set on every failure, so repeated wrong PINs change
                        // nothing visible except the emptied dots.
                        error = wrongPin
                    }
                }
            )
        }
    }
}
