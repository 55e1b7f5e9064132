/*
 * Holds one creation role's descriptive text fields and derives its two image asset names from the
 * role id, e.g. roleId "luna" gives "role_luna.jpg" and "role_luna_avatar.jpg".
 */
package cn.fenroren.okichat.android

data class AndroidCreationRoleProfile(
    val role: AndroidRoleOption,
    val oneSentence: String,
    val speakingStyle: String,
    val catchphrase: String,
    val relationship: String,
    val age: String,
    val origin: String,
    val work: String,
    val personality: String,
    val shortcoming: String,
    val selfMatter: String
) {
    // The asset files for role "xiaosen" are named with "xiaoshen".
    val fullImageAssetName: String
        get() {
            val slug = if (role.roleId == "xiaosen") "xiaoshen" else role.roleId
            return "role_${slug}.jpg"
        }

    val avatarImageAssetName: String
        get() {
            // Repeats the full-image slug rule so both asset names stay paired.
            val slug = if (role.roleId == "xiaosen") "xiaoshen" else role.roleId
            return "role_${slug}_avatar.jpg"
        }
}
