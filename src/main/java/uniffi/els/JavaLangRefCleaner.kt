/*
 * Backs UniffiCleaner with one java.lang.ref.Cleaner that runs cleanUpTask once value becomes
 * unreachable.
 */
package uniffi.els

import java.lang.ref.Cleaner

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
