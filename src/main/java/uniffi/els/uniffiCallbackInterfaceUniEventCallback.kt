/*
 * Dispatches event notifications from Rust to Kotlin objects that implement the event callback.
 * For each call, Rust passes a handle. The matching entry object looks that handle up in the
 * handle map of FfiConverterTypeUniEventCallback, lifts any buffer argument and calls the method
 * with the same name on that object. Exceptions are written into the call status rather than
 * thrown across the native boundary. register installs all five entries as one vtable, and
 * uniffiFree drops a handle once Rust releases it.
 */
package uniffi.els

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceUniEventCallback {
    internal object onClosed: UniffiCallbackInterfaceUniEventCallbackMethod0 {
        /**
         * The reason buffer is lifted inside makeCall, so a failure while decoding it is caught
         * below and reported through the status like any other exception.
         */
        override fun callback(uniffiHandle: Long,reason: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onClosed(
                    FfiConverterTypeUniElsCloseReason.lift(reason),
                )
            }
            // The callback returns Unit, so nothing is written to uniffiOutReturn.
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to Rust as an unexpected error
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object onDisconnected: UniffiCallbackInterfaceUniEventCallbackMethod1 {
        /**
         * Same flow as onClosed, except the reason arrives as a plain string buffer.
         */
        override fun callback(uniffiHandle: Long,reason: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onDisconnected(
                    FfiConverterString.lift(reason),
                )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to Rust as an unexpected error
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object onConnecting: UniffiCallbackInterfaceUniEventCallbackMethod2 {
        /**
         * No arguments besides the handle, so the lambda only forwards the call.
         */
        override fun callback(uniffiHandle: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onConnecting(
                )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to Rust as an unexpected error
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object onConnected: UniffiCallbackInterfaceUniEventCallbackMethod3 {
        override fun callback(uniffiHandle: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onConnected(
                )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to Rust as an unexpected error
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removing the entry drops the map's hold on the Kotlin object for this handle.
            FfiConverterTypeUniEventCallback.handleMap.remove(handle)
        }
    }

    /**
     * The arguments are positional, so their order must match the native vtable layout: methods 0
     * to 3 in turn, then the free function.
     */
    internal var vtable = UniffiVTableCallbackInterfaceUniEventCallback.UniffiByValue(
        onClosed,
        onDisconnected,
        onConnecting,
        onConnected,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // The vtable is passed once; Rust then reaches these entry objects by handle.
        lib.uniffi_els_fn_init_callback_vtable_unieventcallback(vtable)
    }
}
