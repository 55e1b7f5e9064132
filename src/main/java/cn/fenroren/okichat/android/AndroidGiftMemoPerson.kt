/*
 * Records one person's gift notes, relation, preferences and taboos, keyed by a random UUID string
 * by default.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidGiftMemoPerson(val id: String = UUID.randomUUID().toString(), val personName: String, val relation: String, val preferences: List<String>, val taboos: List<String>, val shoeSize: String = "", val giftIdeas: List<String> = emptyList(), val reciprocityHistory: List<String> = emptyList())
