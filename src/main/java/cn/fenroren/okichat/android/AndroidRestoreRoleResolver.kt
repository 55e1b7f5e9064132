/*
 * Picks a role id from an appearance selection and a gender or type, or returns null.
 */
package cn.fenroren.okichat.android

fun interface AndroidRestoreRoleResolver {
    fun resolve(appearanceSelection: String?, genderOrType: String): String?
}
