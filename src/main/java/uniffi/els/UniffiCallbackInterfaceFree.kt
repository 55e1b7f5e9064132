package uniffi.els

import com.sun.jna.Callback

// Callback that native code calls to release a handle.
internal interface UniffiCallbackInterfaceFree : Callback {
    /**
     * Refers to the top-level InternalException, not UniElsException.InternalException.
     */
    @Throws(InternalException::class)
    fun callback(`handle`: Long, ): Unit
}
