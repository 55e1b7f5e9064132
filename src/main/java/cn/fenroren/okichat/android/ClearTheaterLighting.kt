package cn.fenroren.okichat.android

/**
 * Stateless singleton value; data object supplies its equality and readable toString.
 */
internal data object ClearTheaterLighting
