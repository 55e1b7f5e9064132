/*
 * Carries a phase, a status string and a fractional value together.
 */
package cn.fenroren.okichat.android

data class AndroidHandoverUploadProgress(val phase: String, val status: String, val fraction: Double)
