package com.valsatix.filmbashqurghuch.util

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Application tili we kech-kündüz temisini saqlaydighan we qollinidighan yardemchi.
 *
 * API ≥33: `LocaleManager` arqiliq; API <33: AppCompat arqiliq.
 */
object LocaleHelper {

    /**
     * Separate preference file from AppLockStore; both stored keys live here.
     */
    private const val PREF_NAME = "app_locale"
    private const val KEY_LANG = "lang"
    private const val KEY_THEME = "theme"

    const val DEFAULT_LANG = "ug"

    // Tarjimisi bar tillar.
    private val SUPPORTED_LANGS = setOf("ug", "ar", "tr", "en")

    /**
     * Public so other code can read the same stored values directly.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** Saqlanghan til; saqlanmighan bolsa — qurulmining tili. */
    fun getSavedLanguage(context: Context): String =
        prefs(context).getString(KEY_LANG, null) ?: deviceDefaultLanguage()

    /** Sistema tili tarjimilar ichide bolsa shu, bolmisa — inglizche. */
    private fun deviceDefaultLanguage(): String {
        // Compares only the language part, so "en-US" matches "en".
        val sys = Locale.getDefault().language
        return if (sys in SUPPORTED_LANGS) sys else "en"
    }

    /** Saqlanghan tema (system/light/dark). */
    fun getSavedTheme(context: Context): String =
        prefs(context).getString(KEY_THEME, "system") ?: "system"

    /** Tilni saqlaydu we derhal qollinidu. */
    fun setLanguage(context: Context, languageTag: String) {
        // Persisted before applying so wrap() reads the new value on the next context creation.
        prefs(context).edit().putString(KEY_LANG, languageTag).apply()
        applyLanguageNow(context, languageTag)
    }

    /** Temini saqlaydu we [AppCompatDelegate.setDefaultNightMode] arqiliq qollinidu. */
    fun setTheme(context: Context, themeKey: String) {
        prefs(context).edit().putString(KEY_THEME, themeKey).apply()
        // Any key other than light or dark, including unknown ones, follows the system.
        val mode = when (themeKey) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        // Affects all AppCompat activities; running ones are recreated by AppCompat.
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    /**
     * Berilgen [languageTag] ni qollinidu: API 33+ te `LocaleManager` arqiliq,
     * uningdin töwen AppCompat arqiliq.
     */
    fun applyLanguageNow(context: Context, languageTag: String) {
        // On API 33+ the system stores the locale itself; the preference is still kept for
        // getSavedLanguage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val lm = context.getSystemService(LocaleManager::class.java)
            // If the service is missing nothing is applied, with no error.
            lm?.applicationLocales = LocaleList.forLanguageTags(languageTag)
        } else {
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(languageTag)
            )
        }
    }

    /**
     * API 33 tin töwen: saqlanghan til bilen yéngi konfiguratsiye konteksti qaytiridu.
     * API 33+ te [base] özgermey qaytidu.
     */
    fun wrap(base: Context): Context {
        // On API 33+ the locale comes from LocaleManager, so the context is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return base
        val lang = getSavedLanguage(base)
        val locale = Locale.forLanguageTag(lang)
        // Also changes the process-wide default locale, which affects formatting outside this
        // context.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // Needed for right-to-left layout when the language is ar.
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
