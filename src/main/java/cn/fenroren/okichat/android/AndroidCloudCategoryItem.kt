/*
 * Plain record of a category's id, title, icon name and count.
 */
package cn.fenroren.okichat.android

data class AndroidCloudCategoryItem(
    val id: String,
    val title: String,
    val iconName: String,
    val count: Int
)
