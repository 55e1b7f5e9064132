/*
 * Returns true for a purge once two or more render errors occur in a row, or else when preflight
 * finds the model file invalid.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Ref

/**
 * With two or more errors, the check stops early and the model file is not inspected.
 */
internal fun shouldPurgeCorruptAssets(
    localActive: Ref.ObjectRef<AndroidPreparedRoleComponents>,
    consecutiveRenderErrors: MutableIntState,
): Boolean =
    consecutiveRenderErrors.intValue >= 2 ||
        !GlbPreflight.inspect(localActive.element.model.modelFile).isValid
