/*
 * Holds the creator's entered details for a character, and turns them into both a trimmed JSON
 * payload and one combined text for assessment.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class AndroidLifeFactsCoachInput(
    val name: String,
    val genderLabel: String,
    val relationship: String,
    val description: String,
    val lifeFacts: String,
    val speechExample: String,
    val creatorLocation: String
) {
    /**
     * Keeps only the non-blank free-text fields, trimmed, one per line; e.g. description " tall ",
     * lifeFacts "" and speechExample "hi" give "tall\nhi".
     */
    val assessmentText: String
        get() = listOf(description, lifeFacts, speechExample)
            .map(String::trim)
            .filter(String::isNotBlank)
            .joinToString("\n")

    fun toJson(): JSONObject = JSONObject()
        .put("name", name.trim())
        .put("genderLabel", genderLabel.trim())
        .put("relationship", relationship.trim())
        .put("description", description.trim())
        .put("lifeFacts", lifeFacts.trim())
        .put("speechExample", speechExample.trim())
        .put("creatorLocation", creatorLocation.trim())
}
