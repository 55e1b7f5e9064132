/*
 * Remembers the sign-in form's tab, login method and contact field in private shared preferences,
 * so they survive restarts. The password is kept only in process memory. Every password read or
 * write first deletes any password still stored under the preferences key, and clearLegacyCode
 * removes an old code field the same way. With nothing saved, the tab loads as login and the
 * method as password.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.core.content.edit

internal object AndroidRegistrationFormCache {
    private const val PREFS_NAME = "okichat.registration.form.v1"
    private const val KEY_AUTH_TAB = "unifiedAuthTab"
    private const val KEY_LOGIN_METHOD = "unifiedLoginMethod"
    private const val KEY_CONTACT = "unifiedContactInput"
    private const val KEY_PASSWORD = "unifiedPasswordInput"
    private const val LEGACY_KEY_CODE = "unifiedCodeInput"

    /**
     * Volatile, so a write on one thread is seen by reads on others; it starts empty and is lost
     * when the process ends.
     */
    @Volatile
    private var passwordInMemory: String = ""

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadAuthTab(context: Context): String = prefs(context).getString(KEY_AUTH_TAB, "login") ?: "login"
    fun saveAuthTab(context: Context, value: String) { prefs(context).edit { putString(KEY_AUTH_TAB, value) } }

    fun loadLoginMethod(context: Context): String = prefs(context).getString(KEY_LOGIN_METHOD, "password") ?: "password"
    fun saveLoginMethod(context: Context, value: String) { prefs(context).edit { putString(KEY_LOGIN_METHOD, value) } }

    fun loadContact(context: Context): String = prefs(context).getString(KEY_CONTACT, "") ?: ""
    fun saveContact(context: Context, value: String) { prefs(context).edit { putString(KEY_CONTACT, value) } }

    fun loadPassword(context: Context): String {
        clearStoredPassword(context)
        return passwordInMemory
    }
    fun savePassword(context: Context, value: String) {
        passwordInMemory = value
        clearStoredPassword(context)
    }

    private fun clearStoredPassword(context: Context) {
        val prefs = prefs(context)
        // Checking first skips a preferences write when nothing is stored.
        if (prefs.contains(KEY_PASSWORD)) prefs.edit { remove(KEY_PASSWORD) }
    }

    fun clearLegacyCode(context: Context) {
        val prefs = prefs(context)
        if (prefs.contains(LEGACY_KEY_CODE)) prefs.edit { remove(LEGACY_KEY_CODE) }
    }
}
