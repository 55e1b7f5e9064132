// The UniFFI scaffolding of the "els" library: the call-status checks, the FFI converters, the
// library interface loaded through JNA, the callback vtables, the async future glue, the
// UniElsConnection object and the top-level functions. The pieces beside this file (RustBuffer,
// the enums, the callback interfaces and their JNA callbacks) belong with it.
@file:Suppress("NAME_SHADOWING")

package uniffi.els

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The FFI for the Rust side's call status: 0 success, 1 a returned error in error_buf, 2 a panic
 * whose message may be in error_buf.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    /**
     * Starts at 0 (success); the native side overwrites it with 1 or 2, and uniffiCheckCallStatus
     * reads it only after the call has returned.
     */
    @JvmField var code: Byte = 0
    /**
     * Stays empty on success; on code 1 it holds the serialized error, and on code 2 it may hold a
     * panic message. Whoever lifts it also frees it.
     */
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    /**
     * JNA needs this by-value variant wherever the struct is passed by value rather than through a
     * pointer.
     */
    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    /**
     * Each check compares against one of the three constants below. A code outside them matches
     * none of the checks and falls through to the "unknown status" branch.
     */
    fun isSuccess(): Boolean = code == UNIFFI_CALL_SUCCESS

    fun isError(): Boolean = code == UNIFFI_CALL_ERROR

    fun isPanic(): Boolean = code == UNIFFI_CALL_UNEXPECTED_ERROR
}

internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

/** Turns an error buffer into the exception a call throws. */
interface UniffiRustCallStatusErrorHandler<E> {
    // Implementations take ownership of error_buf and must free it, as
    // UniffiNullRustCallStatusErrorHandler does.
    fun lift(error_buf: RustBuffer.ByValue): E
}

/** For calls that declare no error: any error is unexpected. */
internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    /**
     * Frees the buffer without reading it, since a call that declares no error has no converter
     * that could decode the payload.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

/**
 * Returns normally only for code 0. Code 1 throws whatever the handler lifts; code 2 throws
 * InternalException with the panic text; any other code throws InternalException naming it.
 * Example: code 2 with an empty error_buf gives "Rust panic".
 */
internal fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The handler takes over error_buf here, so it is not freed on this side.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic message, when there is one, comes as a string buffer.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * Runs the FFI call with a fresh status and checks that status before handing back the value, so a
 * value produced by a failed call is never returned to the caller.
 */
internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    // A new status for each call keeps concurrent calls from sharing one code and one error
    // buffer.
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

/**
 * For calls with no declared error type: a code 1 becomes InternalException("Unexpected
 * CALL_ERROR").
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/** Handles for Kotlin objects that the Rust side holds (callback interfaces, continuations). */
internal class UniffiHandleMap<T : Any> {
    // Concurrent because inserts come from Kotlin callers while lookups and removals come from
    // native callback threads.
    private val map = ConcurrentHashMap<Long, T>()
    // Handles start at 0 and only grow, so a removed handle is not handed out again unless the
    // counter wraps.
    private val counter = AtomicLong(0)

    // Example: on a new map the first insert returns 0 and the second returns 1. Each object stays
    // reachable through the map until its handle is removed.
    fun insert(obj: T): Long {
        val handle = counter.getAndAdd(1)
        map[handle] = obj
        return handle
    }

    // Leaves the entry in place, so a callback can be found on every invocation. An unknown handle
    // throws InternalException.
    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    // Removes the entry and returns it; removing the same handle a second time throws.
    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
}

/** Frees the Rust side of an object when its Kotlin side becomes unreachable. */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    /**
     * The returned Cleanable lets an owner run cleanUpTask itself instead of waiting for the value
     * to become unreachable.
     */
    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}

/**
 * Delegates to java.lang.ref.Cleaner.Cleanable, whose clean() runs the registered action at most
 * once, whether it is called explicitly or triggered by the cleaner after the object becomes
 * unreachable.
 */
internal class JavaLangRefCleanable(val cleanable: java.lang.ref.Cleaner.Cleanable) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}

/**
 * The only place a cleaner is built; UniffiLib.CLEANER calls it lazily, so the whole library
 * shares one.
 */
private fun UniffiCleaner.Companion.create(): UniffiCleaner = JavaLangRefCleaner()

/** Called by Rust when a future can make progress, with the data it was polled with. */
internal interface UniffiRustFutureContinuationCallback : Callback {
    // data is the handle stored in uniffiContinuationHandleMap for this poll; pollResult says
    // whether the future is ready or must be polled again.
    fun callback(`data`: Long, `pollResult`: Byte)
}

/**
 * Native signature of the onConnected slot in the event vtable: the object arrives as a handle,
 * and failures are reported back through uniffiCallStatus.
 */
internal interface UniffiCallbackInterfaceUniEventCallbackMethod3 : Callback {
    fun callback(`uniffiHandle`: Long, `uniffiOutReturn`: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

/**
 * level, tag and message each arrive as a separate buffer that must be lifted before the Kotlin
 * callback sees them.
 */
internal interface UniffiCallbackInterfaceUniLogCallbackMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `level`: RustBuffer.ByValue,
        `tag`: RustBuffer.ByValue,
        `message`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}

/**
 * bizId arrives as a raw byte and is lifted as unsigned; data and bizMode arrive as buffers that
 * their lifts consume.
 */
internal interface UniffiCallbackInterfaceUniMsgCallbackMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `messageId`: Int,
        `bizId`: Byte,
        `data`: RustBuffer.ByValue,
        `bizMode`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}

/**
 * JNA lays the fields out in this order, and the order must match the native vtable. Reordering
 * them would make the native side call the wrong slot.
 */
@Structure.FieldOrder("onClosed", "onDisconnected", "onConnecting", "onConnected", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniEventCallback(
    @JvmField internal var `onClosed`: UniffiCallbackInterfaceUniEventCallbackMethod0? = null,
    @JvmField internal var `onDisconnected`: UniffiCallbackInterfaceUniEventCallbackMethod1? = null,
    @JvmField internal var `onConnecting`: UniffiCallbackInterfaceUniEventCallbackMethod2? = null,
    @JvmField internal var `onConnected`: UniffiCallbackInterfaceUniEventCallbackMethod3? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * The form handed by value to the vtable init function.
     */
    class UniffiByValue(
        `onClosed`: UniffiCallbackInterfaceUniEventCallbackMethod0? = null,
        `onDisconnected`: UniffiCallbackInterfaceUniEventCallbackMethod1? = null,
        `onConnecting`: UniffiCallbackInterfaceUniEventCallbackMethod2? = null,
        `onConnected`: UniffiCallbackInterfaceUniEventCallbackMethod3? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceUniEventCallback(`onClosed`, `onDisconnected`, `onConnecting`, `onConnected`, `uniffiFree`),
        Structure.ByValue
}

/**
 * Same layout rule as the event vtable: the log method slot first, then the free slot.
 */
@Structure.FieldOrder("onLog", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniLogCallback(
    @JvmField internal var `onLog`: UniffiCallbackInterfaceUniLogCallbackMethod0? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * By-value form passed to uniffi_els_fn_init_callback_vtable_unilogcallback.
     */
    class UniffiByValue(
        `onLog`: UniffiCallbackInterfaceUniLogCallbackMethod0? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceUniLogCallback(`onLog`, `uniffiFree`), Structure.ByValue
}

/**
 * Same layout rule: the message slot first, then the free slot.
 */
@Structure.FieldOrder("onBizMessageReceived", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniMsgCallback(
    @JvmField internal var `onBizMessageReceived`: UniffiCallbackInterfaceUniMsgCallbackMethod0? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * By-value form passed to uniffi_els_fn_init_callback_vtable_unimsgcallback.
     */
    class UniffiByValue(
        `onBizMessageReceived`: UniffiCallbackInterfaceUniMsgCallbackMethod0? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceUniMsgCallback(`onBizMessageReceived`, `uniffiFree`), Structure.ByValue
}

/**
 * The native "els" library as JNA binds it. A class named by the system property
 * "uniffi.component.els.libraryStandIn" is used in its place where the library is not installed.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * Loaded on first use. Each callback vtable is registered immediately after loading,
         * before any call can give the native side a callback handle to invoke.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // The "els" component name selects which system properties loadIndirect and
            // findLibraryName consult.
            loadIndirect<UniffiLib>(componentName = "els").also { lib: UniffiLib ->
                uniffiCallbackInterfaceUniEventCallback.register(lib)
                uniffiCallbackInterfaceUniLogCallback.register(lib)
                uniffiCallbackInterfaceUniMsgCallback.register(lib)
            }
        }

        /** The cleaner for the whole library. */
        internal val CLEANER: UniffiCleaner by lazy { UniffiCleaner.create() }
    }

    /**
     * callWithPointer passes a fresh clone from here to every method call instead of the stored
     * pointer.
     */
    fun uniffi_els_fn_clone_unielsconnection(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer
    /**
     * Called only from UniffiCleanAction, once the connection's call counter drops to zero or the
     * cleaner runs.
     */
    fun uniffi_els_fn_free_unielsconnection(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus)
    /**
     * Returns a future handle rather than the connection; the pointer comes from
     * ffi_els_rust_future_complete_pointer once the future is ready.
     */
    fun uniffi_els_fn_constructor_unielsconnection_build_connection(
        `host`: RustBuffer.ByValue,
        `appKey`: Long,
        `isHttp`: Byte,
        `deviceId`: RustBuffer.ByValue,
        `clientVersion`: RustBuffer.ByValue,
        `packageName`: RustBuffer.ByValue,
        `osPlatform`: RustBuffer.ByValue,
        `network`: RustBuffer.ByValue,
        `secret`: RustBuffer.ByValue,
        `brand`: RustBuffer.ByValue,
        `deviceModel`: RustBuffer.ByValue,
        `logLevel`: RustBuffer.ByValue,
        `connectTimeoutSpinnerSeconds`: Int,
        `supportSdkLeastVersion`: RustBuffer.ByValue,
    ): Long
    /**
     * Each method returns a future handle. That handle is driven by the poll, complete and free
     * functions below that match its result type: u32, pointer, buffer or void.
     */
    fun uniffi_els_fn_method_unielsconnection_gen_message_id(`ptr`: Pointer): Long
    fun uniffi_els_fn_method_unielsconnection_disconnect(`ptr`: Pointer): Long
    fun uniffi_els_fn_method_unielsconnection_send_biz_message(
        `ptr`: Pointer,
        `bizId`: Byte,
        `data`: RustBuffer.ByValue,
        `serializeAlg`: RustBuffer.ByValue,
        `bizMode`: RustBuffer.ByValue,
        `msgId`: Int,
        `writeTimeout`: Int,
        `readTimeout`: Int,
    ): Long
    fun uniffi_els_fn_method_unielsconnection_send_ack(`ptr`: Pointer, `bizId`: Byte, `messageId`: Int, `writeTimeout`: Int): Long
    fun uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(`ptr`: Pointer, `uniMsgCallback`: Long): Long
    fun uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(`ptr`: Pointer, `uniEventCallback`: Long): Long
    fun uniffi_els_fn_method_unielsconnection_query_current_event(`ptr`: Pointer): Long
    fun uniffi_els_fn_method_unielsconnection_report_app_event(`ptr`: Pointer, `eventType`: RustBuffer.ByValue, `writeTimeout`: Int): Long
    fun uniffi_els_fn_method_unielsconnection_send_ping(`ptr`: Pointer, `writeTimeout`: Int, `readTimeout`: Int): Long
    /**
     * Synchronous, unlike the connection methods: it reports through a status and returns nothing
     * to poll.
     */
    fun uniffi_els_fn_func_set_uni_log_call_back(`callback`: Long, uniffi_out_err: UniffiRustCallStatus)
    /**
     * Called once per vtable while the library loads, from the register functions.
     */
    fun uniffi_els_fn_init_callback_vtable_unieventcallback(`vtable`: UniffiVTableCallbackInterfaceUniEventCallback)
    fun uniffi_els_fn_init_callback_vtable_unilogcallback(`vtable`: UniffiVTableCallbackInterfaceUniLogCallback)
    fun uniffi_els_fn_init_callback_vtable_unimsgcallback(`vtable`: UniffiVTableCallbackInterfaceUniMsgCallback)
    /**
     * Buffer allocation and release on the native side, reached through RustBuffer.alloc and
     * RustBuffer.free.
     */
    fun ffi_els_rustbuffer_alloc(`size`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_els_rustbuffer_free(`buf`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)
    /**
     * For each result type: poll registers the continuation callback with its data, complete reads
     * the result and status once ready, and free releases the future; free must come last.
     */
    fun ffi_els_rust_future_poll_u32(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    fun ffi_els_rust_future_complete_u32(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Int
    fun ffi_els_rust_future_free_u32(`handle`: Long)
    fun ffi_els_rust_future_poll_pointer(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    fun ffi_els_rust_future_complete_pointer(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): Pointer
    fun ffi_els_rust_future_free_pointer(`handle`: Long)
    fun ffi_els_rust_future_poll_rust_buffer(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    fun ffi_els_rust_future_complete_rust_buffer(`handle`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_els_rust_future_free_rust_buffer(`handle`: Long)
    fun ffi_els_rust_future_poll_void(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    fun ffi_els_rust_future_complete_void(`handle`: Long, uniffi_out_err: UniffiRustCallStatus)
    fun ffi_els_rust_future_free_void(`handle`: Long)
}

/**
 * A system property can replace the name. Otherwise "uniffi_els" goes to JNA, which maps it to the
 * platform's file name, for example libuniffi_els.so on Linux.
 */
private fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "uniffi_els"
}

/**
 * If a system property names a class, that class is created through its no-argument constructor
 * and cast to the library type; otherwise the native library is loaded through JNA.
 */
private inline fun <reified Lib : Library> loadIndirect(componentName: String): Lib {
    System.getProperty("uniffi.component.$componentName.libraryStandIn")?.let { standIn ->
        return Class.forName(standIn).getDeclaredConstructor().newInstance() as Lib
    }
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

// ---- Converters ----

public interface FfiConverter<KotlinType, FfiType> {
    /**
     * Allocates the bound from allocationSize, writes the value, then records the bytes actually
     * written as len. Example: the string "ab" reserves 4 + 2*3 = 10 bytes, but len becomes 6.
     */
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value).toULong())
        try {
            // Big-endian is set explicitly, although a fresh ByteBuffer already defaults to it.
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also { it.order(ByteOrder.BIG_ENDIAN) }
            write(value, bbuf)
            // writeField copies len into native memory at once; a plain field assignment would
            // stay on the Kotlin side until JNA next writes the struct.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }

    /**
     * Reads exactly one value and requires the buffer to be fully consumed. Leftover bytes mean
     * the two sides disagree on the layout, and the buffer is freed in either case.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }

    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    /**
     * Must be an upper bound rather than the exact size, because lowerIntoRustBuffer trims the
     * result through len afterwards.
     */
    fun allocationSize(value: KotlinType): Long

    fun write(value: KotlinType, buf: ByteBuffer)
}

/**
 * For compound types whose FFI form is a buffer: lift and lower go through the serializing helpers
 * above, so read and write define the layout.
 */
public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)

    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

/**
 * Passed through unchanged; as an element of a buffer it takes 8 big-endian bytes.
 */
public object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long): Long = value

    override fun read(buf: ByteBuffer): Long = buf.getLong()

    override fun lower(value: Long): Long = value

    override fun allocationSize(value: Long) = 8L

    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}

/**
 * Any non-zero byte lifts to true, while lower only produces 0 or 1.
 */
public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte): Boolean = value.toInt() != 0

    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())

    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()

    override fun allocationSize(value: Boolean) = 1L

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

public object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    // A string passed on its own goes as a bare UTF-8 buffer; inside a compound value it is
    // prefixed by its byte length.
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            // value.len is the exact UTF-8 byte count with no length prefix, unlike the form that
            // read expects.
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        // Inside a buffer, a 4-byte length comes first. Example: "hi" appears as 00 00 00 02 68
        // 69.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    fun toUtf8(value: String): ByteBuffer {
        // Malformed input is replaced rather than rejected, as Rust's lossy conversion does.
        return Charsets.UTF_8.newEncoder().run {
            onMalformedInput(CodingErrorAction.REPLACE)
            encode(CharBuffer.wrap(value))
        }
    }

    /**
     * Allocates exactly the encoded length and writes no length prefix, matching what lift
     * expects.
     */
    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    // At most 3 bytes per UTF-16 unit, so the buffer is never too small.
    override fun allocationSize(value: String): Long = 4L + value.length.toLong() * 3L

    /**
     * Writes the encoded length, then the bytes, which stays within allocationSize's bound.
     */
    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }
}

public object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    /**
     * A 4-byte length followed by that many bytes. Example: [1, 2] is written as 00 00 00 02 01
     * 02, which is six bytes and equals allocationSize's 4 + 2.
     */
    override fun read(buf: ByteBuffer): ByteArray {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }

    override fun allocationSize(value: ByteArray): Long = 4L + value.size.toLong()

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

/** Enums cross as a 1-based variant index. */
private inline fun <reified T : Enum<T>> readEnum(buf: ByteBuffer): T = try {
    // Example: index 1 reads as the first constant. Index 0 gives array index -1, and an index
    // above the count runs past the end; both throw and are rethrown as RuntimeException.
    enumValues<T>()[buf.getInt() - 1]
} catch (e: IndexOutOfBoundsException) {
    throw RuntimeException("invalid enum value, something is very wrong!!", e)
}

/**
 * Writes ordinal + 1, so a value round-trips through readEnum only while the Kotlin constants keep
 * the same order as the native enum.
 */
public object FfiConverterTypeUniBizMode : FfiConverterRustBuffer<UniBizMode> {
    override fun read(buf: ByteBuffer): UniBizMode = readEnum(buf)

    override fun allocationSize(value: UniBizMode) = 4L

    override fun write(value: UniBizMode, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}

/**
 * Same 1-based index encoding as UniBizMode, always 4 bytes.
 */
public object FfiConverterTypeUniAppEventType : FfiConverterRustBuffer<UniAppEventType> {
    override fun read(buf: ByteBuffer): UniAppEventType = readEnum(buf)

    override fun allocationSize(value: UniAppEventType) = 4L

    override fun write(value: UniAppEventType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}

/**
 * Same 1-based index encoding, used wherever a close reason crosses the boundary.
 */
public object FfiConverterTypeUniElsCloseReason : FfiConverterRustBuffer<UniElsCloseReason> {
    override fun read(buf: ByteBuffer): UniElsCloseReason = readEnum(buf)

    override fun allocationSize(value: UniElsCloseReason) = 4L

    override fun write(value: UniElsCloseReason, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}

/**
 * Same 1-based index encoding; queryCurrentEvent lifts its result with this converter.
 */
public object FfiConverterTypeUniElsEvent : FfiConverterRustBuffer<UniElsEvent> {
    override fun read(buf: ByteBuffer): UniElsEvent = readEnum(buf)

    override fun allocationSize(value: UniElsEvent) = 4L

    override fun write(value: UniElsEvent, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}

/** The error enum: a 1-based variant index followed by its message. */
public object FfiConverterTypeUniElsError : FfiConverterRustBuffer<UniElsException> {
    /**
     * Each index from 1 to 7 maps to one exception subclass carrying the following length-prefixed
     * message; any other index throws.
     */
    override fun read(buf: ByteBuffer): UniElsException = when (buf.getInt()) {
        1 -> UniElsException.SessionCreationFailed(FfiConverterString.read(buf))
        2 -> UniElsException.WriteTimeOutException(FfiConverterString.read(buf))
        3 -> UniElsException.ReadTimeOutException(FfiConverterString.read(buf))
        4 -> UniElsException.InternalException(FfiConverterString.read(buf))
        5 -> UniElsException.BlackListDeviceIdException(FfiConverterString.read(buf))
        6 -> UniElsException.InvalidDeviceIdException(FfiConverterString.read(buf))
        7 -> UniElsException.SessionAlreadyClosed(FfiConverterString.read(buf))
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    /**
     * A null message is treated as an empty string, so the size is 4 bytes for the index plus the
     * string's bound.
     */
    override fun allocationSize(value: UniElsException): Long = 4L + FfiConverterString.allocationSize(value.message.orEmpty())

    /**
     * The index assignment mirrors read, so a value written here reads back as the same subclass
     * with the same message.
     */
    override fun write(value: UniElsException, buf: ByteBuffer) {
        val index = when (value) {
            is UniElsException.SessionCreationFailed -> 1
            is UniElsException.WriteTimeOutException -> 2
            is UniElsException.ReadTimeOutException -> 3
            is UniElsException.InternalException -> 4
            is UniElsException.BlackListDeviceIdException -> 5
            is UniElsException.InvalidDeviceIdException -> 6
            is UniElsException.SessionAlreadyClosed -> 7
        }
        buf.putInt(index)
        FfiConverterString.write(value.message.orEmpty(), buf)
    }
}

/** Callback objects cross as a handle into this map; Rust frees the handle when it drops them. */
public abstract class FfiConverterCallbackInterface<CallbackInterface : Any> : FfiConverter<CallbackInterface, Long> {
    /**
     * Keeps each lowered callback reachable for as long as the native side holds its handle; the
     * vtable's free slot removes it.
     */
    internal val handleMap = UniffiHandleMap<CallbackInterface>()

    /**
     * Does not remove the entry; the same handle is looked up on every invocation.
     */
    override fun lift(value: Long): CallbackInterface = handleMap.get(value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    /**
     * Every lower inserts a new entry, so passing the same object twice creates two handles, each
     * freed separately.
     */
    override fun lower(value: CallbackInterface) = handleMap.insert(value)

    override fun allocationSize(value: CallbackInterface) = 8L

    override fun write(value: CallbackInterface, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

/**
 * Each callback type has its own converter object and therefore its own handle map and handle
 * numbering.
 */
public object FfiConverterTypeUniEventCallback : FfiConverterCallbackInterface<UniEventCallback>()

public object FfiConverterTypeUniLogCallback : FfiConverterCallbackInterface<UniLogCallback>()

public object FfiConverterTypeUniMsgCallback : FfiConverterCallbackInterface<UniMsgCallback>()

/**
 * Entry points the native side calls for a UniMsgCallback: find the Kotlin object by handle, lift
 * the arguments and invoke it.
 */
internal object uniffiCallbackInterfaceUniMsgCallback {
    internal object onBizMessageReceived : UniffiCallbackInterfaceUniMsgCallbackMethod0 {
        override fun callback(
            uniffiHandle: Long,
            messageId: Int,
            bizId: Byte,
            data: RustBuffer.ByValue,
            bizMode: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // The lookup sits outside the try, so an unknown handle throws from the callback
            // instead of being written into the status.
            val uniffiObj = FfiConverterTypeUniMsgCallback.handleMap.get(uniffiHandle)
            try {
                // Arguments are lifted in the Kotlin method's order; the data and bizMode buffers
                // are freed by their lifts.
                uniffiObj.onBizMessageReceived(
                    FfiConverterUInt.lift(messageId),
                    FfiConverterUByte.lift(bizId),
                    FfiConverterByteArray.lift(data),
                    FfiConverterTypeUniBizMode.lift(bizMode),
                )
            } catch (e: Exception) {
                // Any exception goes back as an unexpected error carrying its text rather than
                // being thrown across the native boundary.
                uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    /**
     * Called when the native side drops its reference; removing the entry lets the Kotlin object
     * be garbage collected.
     */
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeUniMsgCallback.handleMap.remove(handle)
        }
    }

    /**
     * Kept in a field so JNA's structure and callback objects stay reachable while the native side
     * holds their pointers; JNA callbacks that are collected can no longer be called.
     */
    internal var vtable = UniffiVTableCallbackInterfaceUniMsgCallback.UniffiByValue(onBizMessageReceived, uniffiFree)

    /**
     * Called once, from UniffiLib.INSTANCE right after loading.
     */
    internal fun register(lib: UniffiLib) {
        lib.uniffi_els_fn_init_callback_vtable_unimsgcallback(vtable)
    }
}

// ---- Async calls ----

internal const val UNIFFI_RUST_FUTURE_POLL_READY = 0.toByte()
/**
 * Any poll result other than 0 makes uniffiRustCallAsync poll again.
 */
internal const val UNIFFI_RUST_FUTURE_POLL_MAYBE_READY = 1.toByte()

/**
 * Maps the callback data sent with each poll to the coroutine suspended on it.
 */
internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

internal object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        // Removing the handle means each continuation is resumed once, and a repeated callback
        // with the same data throws.
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}

/** Polls a Rust future until it is ready, then completes, lifts and frees it. */
internal suspend fun <T, F, E : Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        // Each round stores the continuation, asks for a poll and suspends until the callback
        // resumes it. Example: a result of 1 loops for another poll; a result of 0 ends the loop.
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(continuation))
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)
        // complete is called once, after the ready result; its status is checked with the call's
        // handler, and the value is lifted only on success.
        return liftFunc(uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) })
    } finally {
        // Frees the future on every path, including errors and cancellation while suspended.
        freeFunc(rustFuture)
    }
}

// ---- Objects ----

interface Disposable {
    /**
     * After destroy, further calls on the object throw IllegalStateException.
     */
    fun destroy()
}

/**
 * 连接对象：持有 Rust 侧的连接，方法都在 Rust 的异步运行时里执行。
 */
open class UniElsConnection(pointer: Pointer) : Disposable, AutoCloseable, UniElsConnectionInterface {
    protected val pointer: Pointer? = pointer
    /**
     * Registered at construction, so the cleaner frees the native object even if destroy is never
     * called; cleaning runs at most once.
     */
    protected val cleanable: UniffiCleaner.Cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    /**
     * Makes destroy idempotent, so the initial reference is given up exactly once.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the object's own reference; each running call adds one and destroy removes
     * the initial one. When it reaches 0, the native object is freed.
     */
    private val callCounter = AtomicLong(1)

    /**
     * Example: with one call in flight the counter is 2. destroy takes it to 1, and that call's
     * finally takes it to 0 and cleans.
     */
    override fun destroy() {
        // Only the first call counts; the Rust side is freed once no call is still running.
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        destroy()
    }

    /**
     * Increments by compare-and-set, so no call can start once the counter has reached 0; it
     * retries if another thread changed the counter between the read and the set.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            // Passes the block a fresh clone of the pointer rather than the stored one.
            return block(uniffiClonePointer())
        } finally {
            // The last party to leave, whether a call or destroy, triggers the clean.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * Holds only the pointer, not the connection; a cleaning action that referenced the connection
     * would keep it reachable, and the cleaner would never run.
     */
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr -> uniffiRustCall { status -> UniffiLib.INSTANCE.uniffi_els_fn_free_unielsconnection(ptr, status) } }
        }
    }

    fun uniffiClonePointer(): Pointer =
        uniffiRustCall { status -> UniffiLib.INSTANCE.uniffi_els_fn_clone_unielsconnection(pointer!!, status) }

    /**
     * Every method follows the same pattern: callWithPointer starts the native future, then
     * uniffiRustCallAsync drives it with the poll, complete and free functions for its result type
     * and lifts the result.
     */
    override suspend fun `genMessageId`(): UInt = uniffiRustCallAsync(
        callWithPointer { thisPtr -> UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_gen_message_id(thisPtr) },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_u32(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_u32(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_u32(future) },
        { FfiConverterUInt.lift(it) },
        UniffiNullRustCallStatusErrorHandler,
    )

    /**
     * Void future; a declared error arrives as a UniElsException through its handler.
     */
    @Throws(UniElsException::class)
    override suspend fun `disconnect`() = uniffiRustCallAsync(
        callWithPointer { thisPtr -> UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_disconnect(thisPtr) },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        { },
        UniElsException.ErrorHandler,
    )

    /**
     * data is lowered with a 4-byte length prefix, and the reply buffer is lifted the same way.
     * The unsigned arguments pass through their converters.
     */
    @Throws(UniElsException::class)
    override suspend fun `sendBizMessage`(
        `bizId`: UByte,
        `data`: ByteArray,
        `serializeAlg`: UniSerializeAlg,
        `bizMode`: UniBizMode,
        `msgId`: UInt,
        `writeTimeout`: UInt,
        `readTimeout`: UInt,
    ): ByteArray = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_biz_message(
                thisPtr,
                FfiConverterUByte.lower(bizId),
                FfiConverterByteArray.lower(data),
                FfiConverterTypeUniSerializeAlg.lower(serializeAlg),
                FfiConverterTypeUniBizMode.lower(bizMode),
                FfiConverterUInt.lower(msgId),
                FfiConverterUInt.lower(writeTimeout),
                FfiConverterUInt.lower(readTimeout),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_rust_buffer(future) },
        { FfiConverterByteArray.lift(it) },
        UniElsException.ErrorHandler,
    )

    /**
     * Void future with a declared error, so timeouts and closed sessions arrive as UniElsException
     * subclasses.
     */
    @Throws(UniElsException::class)
    override suspend fun `sendAck`(`bizId`: UByte, `messageId`: UInt, `writeTimeout`: UInt) = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_ack(
                thisPtr, FfiConverterUByte.lower(bizId), FfiConverterUInt.lower(messageId), FfiConverterUInt.lower(writeTimeout),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        { },
        UniElsException.ErrorHandler,
    )

    /**
     * Lowering stores the callback in its handle map before the call; the native side frees that
     * handle through uniffiFree when it drops the callback.
     */
    override suspend fun `setUniMsgCallBack`(`uniMsgCallback`: UniMsgCallback) = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(
                thisPtr, FfiConverterTypeUniMsgCallback.lower(uniMsgCallback),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        { },
        UniffiNullRustCallStatusErrorHandler,
    )

    /**
     * Same handle ownership as setUniMsgCallBack, using the event callback's own map.
     */
    override suspend fun `setUniEventCallBack`(`uniEventCallback`: UniEventCallback) = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(
                thisPtr, FfiConverterTypeUniEventCallback.lower(uniEventCallback),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        { },
        UniffiNullRustCallStatusErrorHandler,
    )

    /**
     * Uses the null handler, so any error code surfaces as InternalException rather than
     * UniElsException.
     */
    override suspend fun `queryCurrentEvent`(): UniElsEvent = uniffiRustCallAsync(
        callWithPointer { thisPtr -> UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_query_current_event(thisPtr) },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_rust_buffer(future) },
        { FfiConverterTypeUniElsEvent.lift(it) },
        UniffiNullRustCallStatusErrorHandler,
    )

    /**
     * The event type crosses as its 1-based index inside a buffer.
     */
    @Throws(UniElsException::class)
    override suspend fun `reportAppEvent`(`eventType`: UniAppEventType, `writeTimeout`: UInt) = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_report_app_event(
                thisPtr, FfiConverterTypeUniAppEventType.lower(eventType), FfiConverterUInt.lower(writeTimeout),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        { },
        UniElsException.ErrorHandler,
    )

    /**
     * Void future; write and read timeouts are passed through unchanged as unsigned values.
     */
    @Throws(UniElsException::class)
    override suspend fun `sendPing`(`writeTimeout`: UInt, `readTimeout`: UInt) = uniffiRustCallAsync(
        callWithPointer { thisPtr ->
            UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_ping(
                thisPtr, FfiConverterUInt.lower(writeTimeout), FfiConverterUInt.lower(readTimeout),
            )
        },
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_void(future) },
        { },
        UniElsException.ErrorHandler,
    )

    /**
     * buildConnection skips callWithPointer because no object exists yet. All arguments are
     * lowered before the call, and the completed pointer is wrapped in a new UniElsConnection
     * whose counter starts at 1.
     */
    companion object {
        /**
         * 建立连接
         */
        @Throws(UniElsException::class)
        suspend fun `buildConnection`(
            `host`: String,
            `appKey`: Long,
            `isHttp`: Boolean,
            `deviceId`: String,
            `clientVersion`: String,
            `packageName`: String,
            `osPlatform`: String,
            `network`: String,
            `secret`: String,
            `brand`: String,
            `deviceModel`: String,
            `logLevel`: UniLogLevel,
            `connectTimeoutSpinnerSeconds`: UInt,
            `supportSdkLeastVersion`: String,
        ): UniElsConnection = uniffiRustCallAsync(
            UniffiLib.INSTANCE.uniffi_els_fn_constructor_unielsconnection_build_connection(
                FfiConverterString.lower(host),
                FfiConverterLong.lower(appKey),
                FfiConverterBoolean.lower(isHttp),
                FfiConverterString.lower(deviceId),
                FfiConverterString.lower(clientVersion),
                FfiConverterString.lower(packageName),
                FfiConverterString.lower(osPlatform),
                FfiConverterString.lower(network),
                FfiConverterString.lower(secret),
                FfiConverterString.lower(brand),
                FfiConverterString.lower(deviceModel),
                FfiConverterTypeUniLogLevel.lower(logLevel),
                FfiConverterUInt.lower(connectTimeoutSpinnerSeconds),
                FfiConverterString.lower(supportSdkLeastVersion),
            ),
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_poll_pointer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_els_rust_future_complete_pointer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_els_rust_future_free_pointer(future) },
            { UniElsConnection(it) },
            UniElsException.ErrorHandler,
        )
    }
}

/**
 * 设置日志回调
 */
fun `setUniLogCallBack`(`callback`: UniLogCallback) = uniffiRustCall { status ->
    UniffiLib.INSTANCE.uniffi_els_fn_func_set_uni_log_call_back(FfiConverterTypeUniLogCallback.lower(callback), status)
}
