/*
 * Transport event callbacks, each defaulting to a no-op, so implementers override only the events
 * they handle.
 */
package cn.fenroren.okichat.android

import org.json.JSONException

interface VoiceTransportObserver {
    fun onOpen() {}

    @Throws(JSONException::class)
    fun onDownlink(message: VoiceDownlink) {}

    fun onStalled() {}

    fun onFailure(message: String) {}

    fun onClosed(clean: Boolean) {}
}
