/*
 * Creates a voice message controller bound to the given observer.
 */
package cn.fenroren.okichat.android

interface AndroidVoiceMessageControllerFactory {
    fun create(observer: AndroidVoiceMessageObserver): AndroidVoiceMessageControlling
}
