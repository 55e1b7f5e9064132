/*
 * Fixed set of nine destination constants, each a distinct enum value.
 */
package cn.fenroren.okichat.android

enum class AndroidHomeDestination {
    HOME,
    CHAT,
    NOTEBOOK,
    CALL,
    PROFILES,
    CREATE,
    SETTINGS,
    LITTLE_WORLD,
    PHYSICAL
}
