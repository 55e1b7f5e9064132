/*
 * Chooses the placeholder avatar look; defaultStyle is a volatile global that any thread may swap
 * at runtime.
 */
package cn.fenroren.okichat.android

/**
 * 备用头像的视觉风格。默认是 `POSTER_BLEED`。
 */
enum class AndroidAvatarPlaceholderStyle {
    SUBJECT_CUTOUT,

    POSTER_BLEED,

    EDITORIAL_TYPOGRAPHY,
    ;

    companion object {
        /** 全局默认风格，可在运行时替换。 */
        @Volatile
        var defaultStyle: AndroidAvatarPlaceholderStyle = POSTER_BLEED
    }
}
