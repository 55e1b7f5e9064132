/*
 * Recipe record whose id defaults to a fresh random UUID, so two recipes built with otherwise
 * equal fields are not equal.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidFridgeRecipe(
    val id: String = UUID.randomUUID().toString(),
    val dishName: String,
    val ingredients: List<String>,
    val category: String = "快手菜",
    val cookingTimeMinutes: Int = 15,
    val caloriesKcal: Int = 420,
    val steps: List<String> = emptyList(),
)
