/*
 * Describes an attachment image load as either in progress, finished with a decoded bitmap, or
 * failed.
 */
package cn.fenroren.okichat.android

import android.graphics.Bitmap

internal sealed interface AndroidAttachmentImageState {
    data object Loading : AndroidAttachmentImageState
    data class Loaded(val bitmap: Bitmap) : AndroidAttachmentImageState
    data object Failed : AndroidAttachmentImageState
}
