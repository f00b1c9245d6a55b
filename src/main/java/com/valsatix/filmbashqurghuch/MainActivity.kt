/*
 * Hosts the whole Compose UI in one activity and feeds it a shared link taken from the launching
 * or a later intent. The link sits in Compose state, so AppNavigation recomposes when it changes
 * and clears it through its callback. The theme comes from SettingsViewModel.theme, and the base
 * context is wrapped by LocaleHelper before anything else runs. On a fresh launch on Android 13 or
 * later, it asks for notification permission once.
 */
package com.valsatix.filmbashqurghuch

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valsatix.filmbashqurghuch.ui.navigation.AppNavigation
import com.valsatix.filmbashqurghuch.ui.viewmodel.SettingsViewModel
import com.valsatix.filmbashqurghuch.util.LocaleHelper

class MainActivity : AppCompatActivity() {

    /** A link shared to the app (SEND text or VIEW), handed to AppNavigation until it is handled. */
    private var sharedUrl by mutableStateOf<String?>(null)

    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so every resource lookup of this activity goes
        // through the context LocaleHelper.wrap returns.
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has already handed its launch link on.
        if (savedInstanceState == null) sharedUrl = sharedLink(intent)
        // The playback notification needs this permission, which Android 13+ grants only when asked.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent {
            val settingsVm: SettingsViewModel = viewModel()
            val theme by settingsVm.theme.collectAsState()
            // Any theme value other than "light" or "dark", including an unknown string, follows
            // the system dark-mode setting.
            val dark = when (theme) {
                "light" -> false
                "dark" -> true
                else -> isSystemInDarkTheme()
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                // Clearing the state in the callback means AppNavigation sees null afterwards and
                // does not get the same link again.
                AppNavigation(sharedUrl = sharedUrl, onSharedUrlHandled = { sharedUrl = null })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without a link, such as another action or a SEND with no text, leaves any
        // pending link in place instead of clearing it.
        sharedLink(intent)?.let { sharedUrl = it }
    }

    /**
     * SEND carries the link in its text extra and VIEW in its data URI; a null intent or any other
     * action gives null.
     */
    private fun sharedLink(intent: Intent?): String? = when (intent?.action) {
        Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
        Intent.ACTION_VIEW -> intent.dataString
        else -> null
    }
}
