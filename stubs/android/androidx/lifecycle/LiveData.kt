// Stand-in for androidx.lifecycle.LiveData (lifecycle-livedata, served only by Google's
// repository): a holder of the latest value, as the camera stand-in hands its zoom state.
package androidx.lifecycle

open class LiveData<T>(initialValue: T? = null) {
    @Volatile
    private var current: T? = initialValue

    open val value: T?
        get() = current

    protected open fun postValue(value: T?) {
        current = value
    }
}
