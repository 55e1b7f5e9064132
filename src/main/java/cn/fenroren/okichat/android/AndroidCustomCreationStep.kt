/*
 * Lists the custom creation steps; their declaration order fixes each ordinal.
 */
package cn.fenroren.okichat.android

enum class AndroidCustomCreationStep { RELATIONSHIP, IDENTITY, INNER, CONFIRM, APPEARANCE }
