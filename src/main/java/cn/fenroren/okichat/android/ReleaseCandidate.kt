package cn.fenroren.okichat.android

import java.io.File

/** LRU 淘汰候选：目录、占用字节数与最近访问时间。 */
data class ReleaseCandidate(val dir: File, val bytes: Long, val lastAccessMs: Long)
