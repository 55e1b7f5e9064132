/*
 * App lifecycle states sent to reportAppEvent: moved to foreground or to background.
 */
package uniffi.els

enum class UniAppEventType {
    /**
     * App切换到前台
     */
    SWITCH_TO_FOREGROUND,
    /**
     * App切换到后台
     */
    SWITCH_TO_BACKGROUND;
    companion object
}
