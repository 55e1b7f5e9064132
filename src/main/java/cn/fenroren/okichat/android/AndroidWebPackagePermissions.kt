/*
 * Immutable value listing readable and writable collection names; an omitted deviceCapabilities
 * becomes an empty list, but an omitted backendScopes stays null, so "no scopes given" differs
 * from an empty scope list.
 */
package cn.fenroren.okichat.android

data class AndroidWebPackagePermissions(
    val readCollections: List<String>,
    val writeCollections: List<String>,
    val deviceCapabilities: List<String> = emptyList(),
    val backendScopes: List<String>? = null,
)
