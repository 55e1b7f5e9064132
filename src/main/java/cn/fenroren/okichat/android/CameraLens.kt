/*
 * Selects which camera the controller binds: front or back.
 */
package cn.fenroren.okichat.android

enum class CameraLens { FRONT, BACK }
