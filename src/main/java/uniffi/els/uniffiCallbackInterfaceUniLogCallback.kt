/*
 * Forwards log records from Rust to a Kotlin log callback object, which is found by handle in the
 * handle map of FfiConverterTypeUniLogCallback. The level, tag and message buffers are lifted and
 * passed to onLog. Any exception is stored in the call status rather than thrown into native code.
 * register installs the two-entry vtable, and uniffiFree removes the handle when Rust releases it.
 */
package uniffi.els

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceUniLogCallback {
    internal object onLog: UniffiCallbackInterfaceUniLogCallbackMethod0 {
        override fun callback(uniffiHandle: Long,level: RustBuffer.ByValue,tag: RustBuffer.ByValue,message: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeUniLogCallback.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onLog(
                    FfiConverterTypeUniLogLevel.lift(level),
                    FfiConverterString.lift(tag),
                    FfiConverterString.lift(message),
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
            FfiConverterTypeUniLogCallback.handleMap.remove(handle)
        }
    }

    /**
     * The order is positional: the log method first, then the free function.
     */
    internal var vtable = UniffiVTableCallbackInterfaceUniLogCallback.UniffiByValue(
        onLog,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_els_fn_init_callback_vtable_unilogcallback(vtable)
    }
}
