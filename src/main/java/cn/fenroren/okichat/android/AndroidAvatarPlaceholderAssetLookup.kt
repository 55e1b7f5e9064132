/*
 * Maps a role id to a bundled avatar image in the app's asset root and decodes that image;
 * resolveAssetFileName picks the file name and loadBitmap opens it. Failures in either step come
 * back as null instead of an exception.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.Locale

internal object AndroidAvatarPlaceholderAssetLookup {
    private val explicitAliases = mapOf(
        "xiaosen" to "role_xiaoshen.jpg",
        "xiaoshen" to "role_xiaoshen.jpg",
    )

    fun resolveAssetFileName(context: Context, roleId: String?): String? {
        // Trimming happens before the prefix is removed: " oki-profile-XiaoSen " becomes
        // "xiaosen", giving candidates role_xiaoshen.jpg, role_xiaosen.jpg and role_xiaosen.png.
        val normalizedRoleId = roleId
            ?.trim()
            ?.removePrefix("oki-profile-")
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        if (normalizedRoleId.isEmpty()) {
            return null
        }
        val candidates = listOfNotNull(
            explicitAliases[normalizedRoleId],
            "role_$normalizedRoleId.jpg",
            "role_$normalizedRoleId.png",
        )
        // A failed listing becomes an empty set; the first candidate present wins, with aliases
        // first.
        val assetFiles = runCatching {
            context.assets.list("")?.toSet().orEmpty()
        }.getOrDefault(emptySet())
        return candidates.firstOrNull { it in assetFiles }
    }

    fun loadBitmap(context: Context, assetName: String): Bitmap? =
        runCatching {
            context.assets.open(assetName).use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
            }
        }.getOrNull()
}
