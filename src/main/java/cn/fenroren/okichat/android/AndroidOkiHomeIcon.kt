package cn.fenroren.okichat.android

/**
 * The line icons of home and its entries, drawn by AndroidOkiVectorIcon.
 */
internal enum class AndroidOkiHomeIcon { PROFILE, VOICE, MEMORY, MESSAGE, PHONE, PEOPLE, SETTINGS, CHEVRON }
