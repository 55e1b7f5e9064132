/*
 * Pairs an optional session control with optional fields; activeCapability is null when there is
 * no control.
 */
package cn.fenroren.okichat.android

data class AndroidCreationRequestContext(
    val control: AndroidCreationSessionControl?,
    val fields: Map<String, String>?
) {
    val activeCapability: String?
        get() = control?.capability
}
