/*
 * Where a notebook item came from, each with the string the codec stores.
 */
package cn.fenroren.okichat.android

enum class AndroidNotebookSource(val wireValue: String) {
    USER_UPLOAD("userUpload"),
    USER_EXPLICIT("userExplicit"),
    USER_REMINDER("userReminder"),
    MANUAL("manual"),
    OKI_GENERATED("okiGenerated"),
}
