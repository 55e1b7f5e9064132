package cn.fenroren.okichat.android

/** 头像心境。 */
internal enum class AndroidAvatarMood { NEUTRAL, EXCITED, BRIGHT, SLEEPY, DOWN, LONELY, WISTFUL }
