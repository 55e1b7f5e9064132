/*
 * Card state for one gift-memo person, with profile count and recommendation.
 */
package cn.fenroren.okichat.android

data class AndroidGiftMemoCardState(
    val person: AndroidGiftMemoPerson,
    val totalProfilesCount: Int = 1,
    val giftRecommendation: String = "根据 Ta 的喜好，送一份精致且实用的心意礼品最妥当。"
)
