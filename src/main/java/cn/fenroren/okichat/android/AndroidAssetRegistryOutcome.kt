/*
 * Holds either an AndroidAssetRegistry or a string failure code; the interface is sealed, so a
 * when over it needs no else branch.
 */
package cn.fenroren.okichat.android

sealed interface AndroidAssetRegistryOutcome {
    data class Success(val registry: AndroidAssetRegistry) : AndroidAssetRegistryOutcome

    data class Failure(val code: String) : AndroidAssetRegistryOutcome
}
