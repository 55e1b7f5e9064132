/*
 * Maps stored appearance strings to modes, falling back to LIGHT for null or unknown values.
 */
package cn.fenroren.okichat.android

enum class AndroidAppearanceMode(val rawValue: String) {
    LIGHT("light"),
    DARK("dark"),
    SYSTEM("system");

    companion object {
        fun fromRawValue(value: String?): AndroidAppearanceMode =
            entries.firstOrNull { it.rawValue == value } ?: LIGHT
    }
}
