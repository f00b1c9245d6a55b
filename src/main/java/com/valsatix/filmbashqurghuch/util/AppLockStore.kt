/*
 * Stores the lock mode and a PIN digest in the private app_lock preferences. setPin saves the
 * lowercase hex SHA-256 of the PIN's UTF-8 bytes. checkPin hashes its input the same way and
 * compares the two strings, so the PIN text itself is never stored.
 */
package com.valsatix.filmbashqurghuch.util

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/**
 * Qulup qoyush sazlamilirini SharedPreferences ta saqlaydu.
 * PIN ochuq saqlanmaydu — SHA-256 xulasa sheklida.
 */
object AppLockStore {

    private const val PREF_NAME = "app_lock"
    private const val KEY_MODE = "lock_mode"
    private const val KEY_PIN_HASH = "pin_hash"

    const val MODE_OFF = "off"
    const val MODE_APP = "app"
    const val MODE_YOUTUBE = "youtube"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * An unset mode reads as MODE_OFF, and setMode stores any string without checking it.
     */
    fun getMode(context: Context): String =
        prefs(context).getString(KEY_MODE, MODE_OFF) ?: MODE_OFF

    fun setMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_MODE, mode).apply()
    }

    fun hasPin(context: Context): Boolean = prefs(context).contains(KEY_PIN_HASH)

    fun setPin(context: Context, pin: String) {
        prefs(context).edit().putString(KEY_PIN_HASH, sha256(pin)).apply()
    }

    fun checkPin(context: Context, pin: String): Boolean {
        // With no stored digest every input fails, including an empty one.
        val saved = prefs(context).getString(KEY_PIN_HASH, null) ?: return false
        return saved == sha256(pin)
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte gives two hex digits, and a negative byte prints as its unsigned value, so -1
        // becomes ff; the 32-byte digest yields 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
