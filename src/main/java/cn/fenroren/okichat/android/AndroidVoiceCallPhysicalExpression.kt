package cn.fenroren.okichat.android

/**
 * A face the call sheet shows for a moment because of something done to the phone itself (shaken
 * until Oki is dizzy). [generation] tells one shake from the next, so clearing an old one leaves a
 * newer face in place.
 */
internal data class AndroidVoiceCallPhysicalExpression(
    val faceClip: String,
    val generation: Int,
)
