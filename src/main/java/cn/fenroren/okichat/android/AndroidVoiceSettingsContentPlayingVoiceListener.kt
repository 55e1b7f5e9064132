/*
 * No-op playing-voice callback, used to detach a preview player's listener.
 */
package cn.fenroren.okichat.android

internal val AndroidVoiceSettingsContentPlayingVoiceListener: (String?) -> Unit = { _ -> }
