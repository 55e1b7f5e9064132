/*
 * Wraps storefront items; data-class equality compares the lists element by element.
 */
package cn.fenroren.okichat.android

data class AndroidWebPackageStorefront(
    val items: List<AndroidWebStorefrontItem>,
)
