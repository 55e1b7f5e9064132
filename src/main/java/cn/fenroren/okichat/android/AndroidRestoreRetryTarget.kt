/*
 * Lists the four restore steps that a retry can be aimed at.
 */
package cn.fenroren.okichat.android

internal enum class AndroidRestoreRetryTarget {
    STAGE,
    RESOURCES,
    ACTIVATION,
    PUBLICATION,
}
