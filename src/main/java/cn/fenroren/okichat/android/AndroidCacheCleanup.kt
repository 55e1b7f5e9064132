/*
 * Deletes a role's cached files: its active marker, its model folder, and, after enough render
 * errors, its face assets; each deletion runs in runCatching, so one failure never stops the next.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableIntState
import java.io.File
import kotlin.jvm.internal.Ref

internal fun androidCacheCleanup(
    resourceCacheRoot: File,
    selected: AndroidPublishedProfileOption,
    localActive: Ref.ObjectRef<AndroidPreparedRoleComponents>,
    consecutiveRenderErrors: MutableIntState,
) {
    runCatching { File(resourceCacheRoot, ".active-${selected.role.roleId}-v1.json").delete() }
    // Goes two directory levels above the model file, so the whole folder holding the model is
    // removed; a missing parent makes this step do nothing.
    runCatching { localActive.element.model.modelFile.parentFile?.parentFile?.deleteRecursively() }
    // Face assets are only dropped after repeated render failures.
    if (consecutiveRenderErrors.intValue >= 3) {
        runCatching { localActive.element.face.root.deleteRecursively() }
    }
}
