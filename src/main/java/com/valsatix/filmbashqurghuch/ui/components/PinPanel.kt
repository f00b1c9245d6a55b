/*
 * Four-digit PIN keypad: a row of dots shows how many digits are typed, an optional error line
 * sits below it, and a 3×4 grid of keys sits underneath. The typed digits live only in this
 * composable and are never exposed until complete. The caller supplies the error text and reacts
 * to each finished entry.
 */
package com.valsatix.filmbashqurghuch.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valsatix.filmbashqurghuch.R

/**
 * Sets both the number of dots and the length at which the entry is submitted; changing it changes
 * both.
 */
private const val PIN_LENGTH = 4

/**
 * 4 xonali PIN klaviaturasi. The entry is held here; when the fourth digit is typed it is passed
 * to onPinEntered and the entry is cleared for the next attempt.
 */
@Composable
fun PinPanel(
    title: String,
    error: String?,
    onPinEntered: (String) -> Unit
) {
    // Plain remember, so a partly typed PIN is lost on configuration change.
    var pin by remember { mutableStateOf("") }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Dot i is filled while i < pin.length, e.g. entry "37" fills dots 0 and 1 of 4.
            repeat(PIN_LENGTH) { i ->
                Box(
                    Modifier
                        .size(14.dp)
                        .border(1.dp, MaterialTheme.colorScheme.primary, CircleShape)
                        .background(
                            if (i < pin.length) MaterialTheme.colorScheme.primary else Color.Transparent,
                            CircleShape
                        )
                )
            }
        }
        // Typing does not clear the error; it stays until the caller passes null.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.height(16.dp))
        // An empty key keeps 0 under 8, with the delete key beside it.
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "<").chunked(3).forEach { row ->
            Row {
                // Every key, the blank one included, takes a 72dp box, so the three columns line
                // up in all four rows.
                row.forEach { key ->
                    Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                        when (key) {
                            "" -> Unit
                            "<" -> IconButton(onClick = { pin = pin.dropLast(1) }) {
                                // dropLast(1) on an empty entry leaves it empty, so extra taps on
                                // delete do nothing.
                                Icon(
                                    Icons.AutoMirrored.Outlined.Backspace,
                                    contentDescription = stringResource(R.string.pin_delete)
                                )
                            }
                            else -> TextButton(onClick = {
                                if (pin.length < PIN_LENGTH) {
                                    // The length check ignores digits once four are held; because
                                    // the entry is cleared at four, this limit is rarely reached.
                                    pin += key
                                    if (pin.length == PIN_LENGTH) {
                                        // Copied before clearing, so onPinEntered gets the full
                                        // entry, e.g. "1234", while the dots already show empty
                                        // for the next attempt.
                                        val entered = pin
                                        pin = ""
                                        onPinEntered(entered)
                                    }
                                }
                            }) {
                                Text(key, style = MaterialTheme.typography.headlineSmall)
                            }
                        }
                    }
                }
            }
        }
    }
}
