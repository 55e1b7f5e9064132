/*
 * Music voice choices, each pairing a wire value with a Chinese label.
 */
package cn.fenroren.okichat.android

internal enum class AndroidCreationMusicGenderChoice(val wireValue: String, val label: String) {
    MALE("male", "男声"),
    FEMALE("female", "女声"),
    ANY("any", "不限"),
}
