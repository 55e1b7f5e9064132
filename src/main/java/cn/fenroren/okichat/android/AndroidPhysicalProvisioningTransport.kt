/*
 * Defines a file-private log tag string.
 */
package cn.fenroren.okichat.android

private const val SOFTAP_LOG_TAG = "OkiSoftApProvisioning"
