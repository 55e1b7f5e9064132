/*
 * Contract for fetching the asset registry and reporting the outcome through a callback.
 */
package cn.fenroren.okichat.android

interface AndroidAssetRegistryServing {
    fun fetch(onComplete: (AndroidAssetRegistryOutcome) -> Unit)
}
