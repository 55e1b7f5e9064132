/*
 * Keeps a per-account list of recently used weather cities in SharedPreferences as a JSON string
 * array, newest first and capped at MAX_COUNT. Each public method resolves the account through
 * AndroidWebLocalCollectionStore.resolvedAccountId and works on that account's key.
 * recentLocations and replaceAll first fold any old per-profile list into the account key; record
 * and remove read through recentLocations, so that migration runs before they rewrite. Names are
 * checked with isValidVerifiedCityName when parsed and when recorded or replaced.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.util.Locale

/**
 * 落到 SharedPreferences 里的城市列表，**按账号**存而不是按档区分。
 *
 * 存储 key 直接以 accountId 为主，
 * profileId 退化成可选的分组参数（默认固定值）。
 */
object AndroidWeatherHistoryStore {
  /**
   * Shared preferences file that holds every account's list and the legacy per-profile keys.
   */
  private const val PREFS_NAME = "okichat.weather.history.v1"
  /**
   * Enforced by record, replaceAll and the migration merge; parseCityList does not cut longer
   * stored arrays.
   */
  private const val MAX_COUNT = 12
  /** 新装用户历史为空。 */
  val defaultCities: List<String> = emptyList()

  /**
   * Uses the resolved account id verbatim, so a blank id still gets its own key,
   * "cities_v2_account_".
   */
  private fun accountKey(effAccount: String) = "cities_v2_account_$effAccount"
  /** 老版本分档 key：升级后一次性迁到账户 key 上 */
  private fun legacyKey(profileId: String): String {
    // Trims the profile id, e.g. " p1 " becomes "cities_v2_p1" and the default "_account_" becomes
    // "cities_v2__account_".
    return "cities_v2_${profileId.trim().ifBlank { "default" }}"
  }

  /** 解析 JSON 城市数组，丢弃无效城市名；解析失败时返回空列表。 */
  private fun parseCityList(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    // Malformed JSON is caught here and gives an empty list, not an exception.
    return runCatching {
      val array = JSONArray(raw)
      buildList {
        for (index in 0 until array.length()) {
          // Entries are trimmed before validation, so "北京 " is kept as "北京"; stored order is
          // preserved.
          val city = array.optString(index).trim()
          if (isValidVerifiedCityName(city)) add(city)
        }
      }
    }.getOrDefault(emptyList())
  }

  /**
   * 老版本按档存在 cities_v2_<profileId> 下的城市，合并到账户 key 上，
   * 迁移完后老 key 清掉，未来不再触发。空账号或 "anon" 不迁移。
   */
  private fun migrateLegacyIfNeeded(prefs: SharedPreferences, effAccount: String, profileId: String) {
    if (effAccount.isBlank() || effAccount == "anon" || profileId.trim().isEmpty()) return
    val legacyKey = legacyKey(profileId)
    // The legacy key is deleted below, so later calls stop here and each profile key is migrated
    // at most once.
    if (!prefs.contains(legacyKey)) return
    val accountKey = accountKey(effAccount)
    val current = parseCityList(prefs.getString(accountKey, null))
    val legacy = parseCityList(prefs.getString(legacyKey, null))
    // Account entries come first and win the order, e.g. current [A,B] plus legacy [B,C] gives
    // [A,B,C].
    val merged = (current + legacy).distinct().take(MAX_COUNT)
    val editor = prefs.edit()
    // An existing account list is only rewritten when the legacy list added new cities.
    if (!prefs.contains(accountKey) && merged.isNotEmpty()) {
      editor.putString(accountKey, JSONArray(merged).toString())
    } else if (merged.size > current.size) {
      editor.putString(accountKey, JSONArray(merged).toString())
    }
    // The legacy key is removed even when nothing was merged, such as when it held invalid JSON.
    editor.remove(legacyKey).apply()
  }

  /**
   * Checks the trimmed text: 2 to 12 chars, no whitespace or digits, none of the listed
   * punctuation, no token from invalidCityTokens, and not rejected by
   * AndroidWeatherService.isBogusSelfNamedDistrict; "北京天气" fails on "天气".
   */
  fun isValidVerifiedCityName(raw: String): Boolean {
    val city = raw.trim()
    if (city.length !in 2..12) return false
    if (city.any { it.isWhitespace() || it.isDigit() }) return false
    if (city.any { it in "，,。！？!?：:；;\"'()（）[]【】/\\·" }) return false
    // Locale.ROOT makes "WEATHER" match the "weather" token whatever the device locale.
    val lower = city.lowercase(Locale.ROOT)
    if (invalidCityTokens.any { lower == it || lower.contains(it) }) return false
    if (AndroidWeatherService.isBogusSelfNamedDistrict(city)) return false
    return true
  }

  /**
   * Matched as substrings of the lowercased name, so any name containing one is rejected.
   */
  private val invalidCityTokens = setOf(
    "天气", "今天", "明天", "后天", "现在", "怎么样", "怎么", "什么", "为什么", "帮我", "查一下",
    "看看", "这里", "那里", "哪里", "小剧场", "方言", "扮演", "语音", "故事", "卡片", "定位",
    "当前位置", "weather",
  )

  fun recentLocations(
    context: Context,
    profileId: String = "_account_",
    accountId: String? = null,
  ): List<String> {
    val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // 触发一次老档数据迁移——懒迁，每台设备只需要跑到第一次读到时
    migrateLegacyIfNeeded(prefs, effAccount, profileId)
    val key = accountKey(effAccount)
    // A missing key returns an empty list without parsing.
    val raw = prefs.getString(key, null) ?: return emptyList()
    return parseCityList(raw)
  }

  /** 只记录有效城市名：放到最前并去重，最多保留 MAX_COUNT 个。 */
  fun record(
    context: Context,
    profileId: String = "_account_",
    location: String,
    accountId: String? = null,
  ) {
    val city = location.trim()
    if (!isValidVerifiedCityName(city)) return
    val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
    // Recording an existing city moves it to the front: [A,B,C] plus B gives [B,A,C].
    val next = (listOf(city) + recentLocations(context, profileId, effAccount).filterNot { it == city }).take(MAX_COUNT)
    val array = JSONArray(next)
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(accountKey(effAccount), array.toString())
      .apply()
  }

  /** 只移除历史列表，不改变当前位置、闪念或收藏。 */
  fun remove(
    context: Context,
    profileId: String = "_account_",
    location: String,
    accountId: String? = null,
  ) {
    val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
    // Matching is exact and untrimmed; an unknown location rewrites the list unchanged.
    val next = recentLocations(context, profileId, effAccount).filterNot { it == location }
    val array = JSONArray(next)
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(accountKey(effAccount), array.toString())
      .apply()
  }

  /** 用给定列表整体替换历史：去重、过滤无效城市名，最多 MAX_COUNT 个。 */
  fun replaceAll(
    context: Context,
    profileId: String = "_account_",
    cities: List<String>,
    accountId: String? = null,
  ) {
    val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // 整体替换前先完成老档迁移。
    migrateLegacyIfNeeded(prefs, effAccount, profileId)
    // The first copy of each valid name is kept in input order, and the cap counts only valid
    // names.
    val cleaned = buildList {
      val seen = mutableSetOf<String>()
      cities.forEach { city ->
        val normalized = city.trim()
        if (isValidVerifiedCityName(normalized) && seen.add(normalized)) add(normalized)
      }
    }.take(MAX_COUNT)
    // Overwrites the account list without merging it; an empty input stores "[]".
    prefs.edit()
      .putString(accountKey(effAccount), JSONArray(cleaned).toString())
      .apply()
  }
}
