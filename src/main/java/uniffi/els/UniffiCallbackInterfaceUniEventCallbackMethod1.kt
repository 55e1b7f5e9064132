/*
 * JNA callback shape for a UniEventCallback method that takes a reason RustBuffer, an out-return
 * pointer and a call status.
 */
package uniffi.els

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceUniEventCallbackMethod1 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `reason`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
