/*
 * Keeps string checkpoints by key in a named, app-private SharedPreferences file.
 */
package cn.fenroren.okichat.android

import android.content.Context

/**
 * Small checkpoint store backed by local SharedPreferences values.
 */
internal class AndroidPrefsPhysicalCursorStore(
    private val context: Context,
    private val prefsName: String,
): AndroidPhysicalCursorStore {
    /**
     * Returns null when the key has never been stored.
     */
    override fun get(key: String): String? =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null)

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    override fun put(key: String, value: String): Boolean =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(key, value)
            .commit()

    /**
     * Also commits synchronously, but does not report whether the removal succeeded.
     */
    override fun remove(key: String) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .remove(key)
            .commit()
    }
}
