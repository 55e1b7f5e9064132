/*
 * JNA callback shape for a UniEventCallback method with no reason argument, only the handle,
 * out-return pointer and status.
 */
package uniffi.els

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceUniEventCallbackMethod2 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
