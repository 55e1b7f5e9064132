package cn.fenroren.okichat.android

/** 展示\路由数据。*/
data class AndroidWebStorefrontItem(
    val itemId: String,
    val title: String,
    val shortLabel: String,
    val subtitle: String? = null,
    val category: String,
    val route: String,
    val showInChatBar: Boolean? = null,
    val barAction: String? = null,
    val defaultEnabled: Boolean? = null,
    val voiceSupported: Boolean? = null,
    val entitySupported: Boolean? = null,
    val icon: String? = null,
    val accentHex: String,
    val badge: String? = null,
)
