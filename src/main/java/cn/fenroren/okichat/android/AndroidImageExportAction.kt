/*
 * Chooses between saving an image and watermarking, saving and sharing it.
 */
package cn.fenroren.okichat.android

internal enum class AndroidImageExportAction {
    SAVE,
    SHARE
}
