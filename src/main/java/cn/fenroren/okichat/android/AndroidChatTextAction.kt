/*
 * Actions offered on chat text; only QUERY, TRANSLATE and WEB_SEARCH build URLs.
 */
package cn.fenroren.okichat.android

enum class AndroidChatTextAction {
    COPY,
    SELECT_ALL,
    QUERY,
    TRANSLATE,
    WEB_SEARCH,
    DELETE,
}
