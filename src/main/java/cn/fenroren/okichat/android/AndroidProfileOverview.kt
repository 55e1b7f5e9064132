/*
 * Builds the read-only profile summary shown for a chat profile by merging three sources: a
 * restored snapshot's birth contract JSON, the profile and role objects, and an optional user
 * override. Each text field walks a fallback chain, taking the first non-blank value, and the
 * private JSON helpers turn missing keys and literal "null" strings into empty text so those
 * chains move on. Raw values become display labels through the UI contract, or through the edit
 * contract when an override is present.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject

data class AndroidProfileOverview(
  val displayName: String,
  val genderLine: String,
  val favoriteThing: String,
  val oneSentence: String,
  val relationLabel: String,
  val replyLengthLabel: String,
  val toneStyleLabel: String,
) {
  companion object {
    fun from(
      profile: AndroidChatProfile,
      role: AndroidRoleOption,
      snapshot: AndroidRestoreProfileSnapshot?,
      profileOverride: AndroidProfileOverride? = null,
    ): AndroidProfileOverview {
      // A snapshot for a different profileId is dropped, which leaves every birth contract object
      // null so each field falls back to the profile or role.
      val restoredSnapshot = snapshot?.takeIf { it.profileId == profile.profileId }
      val birthContract = restoredSnapshot?.raw?.optJSONObject("birthContract")
      val identity = birthContract?.optJSONObject("identity")
      val personality = birthContract?.optJSONObject("personality")
      val creatorRelation = birthContract?.optJSONObject("creatorRelation")
      val settings = birthContract?.optJSONObject("settings")

      val displayName = identity.text("displayName").ifBlank { profile.displayName }
      val genderLine =
        identity.text("genderOrType")
          .ifBlank { restoredSnapshot?.genderOrType.orEmpty() }
          .ifBlank { role.gender }
      // Favourite things take the first usable array entry, then the identity's source
      // description, then a fixed placeholder.
      val favoriteThing =
        personality?.optJSONArray("favoriteThings")
          .firstText()
          .ifBlank { identity.text("sourceDescription") }
          .ifBlank { "未设置" }
      val oneSentence =
        identity.text("oneSentence")
          .ifBlank { profile.personaContext.text("oneSentence") }
          .ifBlank { "未设置" }
      val relationTemplate =
        creatorRelation.text("relationTemplate")
          .ifBlank { profile.personaContext.text("relationTemplate") }
      // Priority is restored settings, then birth settings, then the contract default; if all
      // three are blank the label helper receives an empty string.
      val replyLength =
        firstNotBlank(
          restoredSnapshot?.restoredBirthSettings.text("replyLength"),
          restoredSnapshot?.birthSettings.text("replyLength"),
          settings.text("defaultReplyLength"),
        )
      val toneStyle =
        firstNotBlank(
          restoredSnapshot?.restoredBirthSettings.text("toneStyle"),
          restoredSnapshot?.birthSettings.text("toneStyle"),
          settings.text("defaultToneStyle"),
        )
      // Once normalized, the override replaces derived values field by field, and its
      // sourceDescription is the value shown as the one-sentence line.
      val editableProfile = profileOverride?.normalized()

      return AndroidProfileOverview(
        displayName = editableProfile?.displayName ?: displayName,
        genderLine = AndroidProfileUiContract.genderLine(genderLine),
        favoriteThing = editableProfile?.favoriteThing ?: favoriteThing,
        oneSentence = editableProfile?.sourceDescription ?: oneSentence,
        relationLabel =
          editableProfile
            ?.let { AndroidProfileEditContract.relationLabel(it.relationTemplate) }
            ?: AndroidProfileUiContract.relationLabel(relationTemplate),
        replyLengthLabel =
          editableProfile
            ?.let { AndroidProfileEditContract.replyLengthOptions.getValue(it.replyLength) }
            ?: AndroidProfileUiContract.replyLengthLabel(replyLength),
        toneStyleLabel =
          editableProfile?.speakingStyle ?: AndroidProfileUiContract.toneStyleLabel(toneStyle),
      )
    }
  }
}

/**
 * optString turns a JSON null into the text "null", so that value is filtered out as well, and a
 * null object or missing key yields "".
 */
private fun JSONObject?.text(key: String): String =
  this?.optString(key)?.trim()?.takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()

/**
 * Entries are trimmed lazily and the first non-blank one that isn't "null" wins; a null or empty
 * array gives "".
 */
private fun JSONArray?.firstText(): String =
  this
    ?.let { array ->
      (0 until array.length()).asSequence().map { index -> array.optString(index).trim() }
    }
    ?.firstOrNull { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
    .orEmpty()

/**
 * For example ("", " ", "short") returns "short", and all-blank input returns "".
 */
private fun firstNotBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()
