/*
 * Names the kinds of biometric hardware and gives each a user-facing label, with BIOMETRIC and
 * NONE sharing one combined label.
 */
package cn.fenroren.okichat.android

/** Available biometric hardware kinds. */
enum class AndroidBiometricKind {
    FACE,
    FINGERPRINT,
    BIOMETRIC,
    NONE,
    ;

    val displayName: String
        get() =
            when (this) {
                FACE -> "面容"
                FINGERPRINT -> "指纹"
                BIOMETRIC, NONE -> "指纹/面容"
            }
}
