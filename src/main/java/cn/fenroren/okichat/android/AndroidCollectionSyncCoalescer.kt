/*
 * Drops a sync dispatch whose signature equals the one just before it; reset forgets the last
 * signature.
 */
package cn.fenroren.okichat.android

internal class AndroidCollectionSyncCoalescer {
    private var lastSignature: String? = null

    /**
     * Only back-to-back repeats are dropped: signatures a, a, b, a give true, false, true, true.
     */
    fun shouldDispatch(signature: String): Boolean {
        if (lastSignature == signature) {
            return false
        }
        lastSignature = signature
        return true
    }

    fun reset() {
        lastSignature = null
    }
}
