/*
 * Gathers the compliance legal URLs, the filing number, the agreement prompt text and a fixed list
 * of link items. Opening any URL is handed to the release center's page opener.
 */
package cn.fenroren.okichat.android

import android.content.Context

object AndroidComplianceLegalLinks {
    const val TERMS_URL = "https://legal.example/terms"
    const val PRIVACY_URL = "https://legal.example/privacy"
    const val CHILDREN_PRIVACY_URL = "https://legal.example/children-privacy"
    const val ICP_FILING_URL = "https://beian.miit.gov.cn/"
    const val ICP_FILING_NUMBER = "粤ICP备2026174961号-4A"
    const val AGREEMENT_REQUIRED_MESSAGE = "请先阅读并勾选同意《用户服务协议》《隐私政策》及《未成年人及儿童个人信息保护规则》。"

    /**
     * Three links in a fixed order, each pointing at one of the URL constants above, with distinct
     * ids.
     */
    val items: List<AndroidComplianceLegalLink> = listOf(
        AndroidComplianceLegalLink(
            id = "okiSettingsTermsLink",
            title = "《用户服务协议》",
            url = TERMS_URL
        ),
        AndroidComplianceLegalLink(
            id = "okiSettingsPrivacyLink",
            title = "《隐私政策》",
            url = PRIVACY_URL
        ),
        AndroidComplianceLegalLink(
            id = "okiSettingsChildrenPrivacyLink",
            title = "《未成年人及儿童个人信息保护规则》",
            url = CHILDREN_PRIVACY_URL
        )
    )

    /**
     * Passes the context and URL straight to AndroidAppReleaseCenter.openReleasePage and does not
     * check the URL against items.
     */
    fun open(context: Context, url: String) {
        AndroidAppReleaseCenter.openReleasePage(context, url)
    }
}
