/*
 * Builds the description of one web sub-package launch from the asset cache. An item or package id
 * resolves to a target, then to a package spec that supplies host, entry path, title, route and
 * overlay flag; callers may override only title and route.
 */
package cn.fenroren.okichat.android

import java.util.UUID

/**
 * Each instance gets a fresh random id unless one is passed, so two equal launches still differ
 * under data-class equality.
 */
data class AndroidWebSubPackageLaunchItem(
    val id: String = UUID.randomUUID().toString(),
    val packageId: String,
    val packageHost: String,
    val itemId: String = "",
    val title: String,
    val entryPath: String,
    val route: String,
    val inVoiceCallSheet: Boolean = false,
    val companionOverlay: Boolean = false,
    val initialQuery: String? = null,
    val initialData: Map<String, Any?> = emptyMap()
) {
    companion object {
        fun resolved(
            itemIdOrPackageId: String,
            displayTitle: String? = null,
            customRoute: String? = null,
            inVoiceCallSheet: Boolean = false,
            initialQuery: String? = null,
            initialData: Map<String, Any?> = emptyMap(),
            cache: AndroidWebAssetCache = AndroidWebAssetCache.getInstance()
        ): AndroidWebSubPackageLaunchItem {
            val target = cache.resolveTarget(itemIdOrPackageId)
            val packageSpec = cache.resolvedPackageForLaunch(target)
            return AndroidWebSubPackageLaunchItem(
                packageId = packageSpec.packageId,
                packageHost = packageSpec.packageHost,
                itemId = target.itemId,
                title = displayTitle?.takeIf { it.isNotBlank() } ?: packageSpec.displayName,
                entryPath = packageSpec.entryPath,
                route = customRoute?.takeIf { it.isNotBlank() } ?: packageSpec.route,
                inVoiceCallSheet = inVoiceCallSheet,
                companionOverlay = packageSpec.companionOverlay,
                initialQuery = initialQuery,
                initialData = initialData
            )
        }
    }
}
