/*
 * Names five creation routes as a plain enum with no data or behavior.
 */
package cn.fenroren.okichat.android

enum class AndroidCreationRoute {
    EXPRESSION,
    RECOMMENDATION,
    REVIEW,
    RELATIONSHIP,
    CUSTOM
}
