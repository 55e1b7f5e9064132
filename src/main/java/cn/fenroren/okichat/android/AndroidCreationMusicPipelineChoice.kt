/*
 * Each choice keeps a lowercase wire value and two Chinese texts, label and displayWord.
 */
package cn.fenroren.okichat.android

/**
 * Audio pipeline choices for creation music, with their wire values and display texts.
 */
internal enum class AndroidCreationMusicPipelineChoice(
    val wireValue: String,
    val label: String,
    val displayWord: String,
) {
    /**
     * displayWord here is shorter than label; the other three choices repeat their label as
     * displayWord.
     */
    VOCAL_SONG(
        wireValue = "vocal_song",
        label = "人声音乐",
        displayWord = "歌",
    ),
    INSTRUMENTAL(
        wireValue = "instrumental_music",
        label = "纯音乐",
        displayWord = "纯音乐",
    ),
    ENVIRONMENT_SFX(
        wireValue = "environment_sfx",
        label = "环境音效",
        displayWord = "环境音效",
    ),
    ANIMAL_SFX(
        wireValue = "animal_sfx",
        label = "动物音效",
        displayWord = "动物音效",
    ),
}
