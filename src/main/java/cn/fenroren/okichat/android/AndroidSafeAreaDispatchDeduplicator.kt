package cn.fenroren.okichat.android

import java.util.WeakHashMap

/**
 * Prevents duplicate safe-area dispatches.
 * A dispatch is allowed only when the safe-area key changes for a given target.
 */
class AndroidSafeAreaDispatchDeduplicator {
    /**
     * Weak keys let targets be collected without clear(); lookup follows the target's
     * equals/hashCode.
     */
    private val lastByTarget = WeakHashMap<Any, AndroidSafeAreaKey>()
    fun shouldDispatch(target: Any, top: Int, bottom: Int, left: Int, right: Int): Boolean {
        val key = AndroidSafeAreaKey(top, bottom, left, right)
        synchronized(lastByTarget) {
            val previous = lastByTarget[target]
            // The first call for a target always dispatches, since previous is null.
            if (previous == key) return false
            lastByTarget[target] = key
            return true
        }
    }
    fun clear(target: Any) {
        synchronized(lastByTarget) {
            lastByTarget.remove(target)
        }
    }
}
