package cn.fenroren.okichat.android

/**
 * Private to this file, so no other file can reference these icons.
 */
private enum class AndroidOkiHomeIcon { PROFILE, VOICE, MEMORY, MESSAGE, PHONE, PEOPLE, SETTINGS, CHEVRON }
