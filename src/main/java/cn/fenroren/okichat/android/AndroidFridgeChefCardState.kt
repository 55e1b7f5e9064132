/*
 * Groups the entered ingredients, one recipe and alternative dish names for a single card.
 */
package cn.fenroren.okichat.android

data class AndroidFridgeChefCardState(
    val inputIngredients: List<String>,
    val recipe: AndroidFridgeRecipe,
    val alternativeDishes: List<String>,
)
