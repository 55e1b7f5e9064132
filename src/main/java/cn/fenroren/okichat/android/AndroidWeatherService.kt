/*
 * Resolves a free-text Chinese place query to coordinates and fetches weather from the Open-Meteo
 * geocoding and forecast services, delivering results on the Android main thread. Queries first
 * pass through cleanCityQuery, which strips filler words, and then through
 * isBogusSelfNamedDistrict, which rejects self-named districts such as "北京区" before any network
 * call. fetchWeather always geocodes and returns a one-day snapshot or null. fetchDetailedForecast
 * prefers given coordinates, then the built-in coordinate table, then geocoding, and returns
 * hourly and seven-day data or an error message. Both methods do their network work on the shared
 * cached thread pool and post their callbacks through the shared main-thread handler.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 轻量实时天气
 */
object AndroidWeatherService {
    /**
     * Cached pool: each request runs on an idle pooled thread or a new one, so concurrent fetches
     * proceed in parallel and the blocking HttpURLConnection calls stay off the caller's thread.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Built lazily on first use and bound to the main looper, so every onResult, onSuccess and
     * onError callback runs on the UI thread, whatever thread issued the request.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    // 城市/省份名，用于识别“北京区”“广州市广州区”这类并不存在的自名区县
    private val bogusSelfNamedDistrictStems: Set<String> = setOf(
        "北京", "天津", "上海", "重庆", "广州", "深圳", "杭州",
        "南京", "苏州", "武汉", "成都", "西安", "长沙",
        "郑州", "青岛", "济南", "大连", "沈阳", "哈尔滨",
        "长春", "福州", "厦门", "合肥", "南昌", "昆明",
        "贵阳", "南宁", "海口", "三亚", "石家庄", "太原",
        "呼和浩特", "兰州", "西宁", "银川", "乌鲁木齐",
        "拉萨", "宁波", "无锡", "佛山", "东莞", "珠海",
        "中山", "惠州", "温州", "绍兴", "嘉兴", "金华",
        "台州", "泉州", "烟台", "潍坊", "临沂", "洛阳",
        "南通", "常州", "徐州", "扬州", "韶关", "邵阳",
        "香港", "澳门", "台北", "广东", "浙江", "江苏",
        "山东", "四川", "湖北", "湖南", "河南", "河北",
        "陕西", "福建", "安徽", "江西", "云南", "贵州",
        "广西", "海南", "山西", "内蒙古", "甘肃", "青海",
        "宁夏", "新疆", "西藏", "辽宁", "吉林", "黑龙江"
    )

    // 快速城市坐标库
    private val fastCityCoordinates: Map<String, Triple<String, Double, Double>> = mapOf(
        "广州" to Triple("广东省，中国", 23.1291, 113.2644),
        "天河区" to Triple("广州市，广东省", 23.1247, 113.3612),
        "天河" to Triple("广州市，广东省", 23.1247, 113.3612),
        "越秀区" to Triple("广州市，广东省", 23.1290, 113.2668),
        "海珠区" to Triple("广州市，广东省", 23.0838, 113.3172),
        "番禺区" to Triple("广州市，广东省", 22.9369, 113.3842),
        "白云区" to Triple("广州市，广东省", 23.1579, 113.2732),
        "黄埔区" to Triple("广州市，广东省", 23.1064, 113.4597),
        "荔湾区" to Triple("广州市，广东省", 23.1259, 113.2442),
        "花都区" to Triple("广州市，广东省", 23.4042, 113.2205),
        "南沙区" to Triple("广州市，广东省", 22.8016, 113.5252),
        "从化区" to Triple("广州市，广东省", 23.5488, 113.5866),
        "增城区" to Triple("广州市，广东省", 23.2614, 113.8108),
        "增城" to Triple("广东省，中国", 23.2614, 113.8108),
        "深圳" to Triple("广东省，中国", 22.5431, 114.0579),
        "南山区" to Triple("深圳市，广东省", 22.5333, 113.9304),
        "南山" to Triple("深圳市，广东省", 22.5333, 113.9304),
        "福田区" to Triple("深圳市，广东省", 22.5229, 114.0545),
        "宝安区" to Triple("深圳市，广东省", 22.5533, 113.8831),
        "龙岗区" to Triple("深圳市，广东省", 22.7209, 114.2469),
        "龙华区" to Triple("深圳市，广东省", 22.6967, 114.0443),
        "罗湖区" to Triple("深圳市，广东省", 22.5484, 114.1312),
        "佛山" to Triple("广东省，中国", 23.0215, 113.1214),
        "东莞" to Triple("广东省，中国", 23.0207, 113.7518),
        "珠海" to Triple("广东省，中国", 22.2707, 113.5767),
        "中山" to Triple("广东省，中国", 22.5176, 113.3928),
        "惠州" to Triple("广东省，中国", 23.1118, 114.4162),
        "韶关" to Triple("广东省，中国", 24.8104, 113.5975),
        "北京" to Triple("北京市，中国", 39.9042, 116.4074),
        "海淀区" to Triple("北京市，中国", 39.9593, 116.2981),
        "朝阳区" to Triple("北京市，中国", 39.9215, 116.4431),
        "东城区" to Triple("北京市，中国", 39.9284, 116.4164),
        "西城区" to Triple("北京市，中国", 39.9123, 116.3659),
        "上海" to Triple("上海市，中国", 31.2304, 121.4737),
        "浦东新区" to Triple("上海市，中国", 31.2215, 121.5444),
        "徐汇区" to Triple("上海市，中国", 31.1885, 121.4365),
        "静安区" to Triple("上海市，中国", 31.2279, 121.4475),
        "杭州" to Triple("浙江省，中国", 30.2741, 120.1551),
        "西湖区" to Triple("杭州市，浙江省", 30.2594, 120.1302),
        "余杭区" to Triple("杭州市，浙江省", 30.4188, 120.2994),
        "滨江区" to Triple("杭州市，浙江省", 30.2084, 120.2120),
        "成都" to Triple("四川省，中国", 30.5728, 104.0668),
        "武侯区" to Triple("成都市，四川省", 30.6420, 104.0430),
        "锦江区" to Triple("成都市，四川省", 30.6562, 104.0835),
        "重庆" to Triple("重庆市，中国", 29.5630, 106.5516),
        "武汉" to Triple("湖北省，中国", 30.5928, 114.3055),
        "西安" to Triple("陕西省，中国", 34.3416, 108.9398),
        "南京" to Triple("江苏省，中国", 32.0603, 118.7969),
        "苏州" to Triple("江苏省，中国", 31.2989, 120.5853),
        "天津" to Triple("天津市，中国", 39.0842, 117.2009),
        "长沙" to Triple("湖南省，中国", 28.2282, 112.9388),
        "郑州" to Triple("河南省，中国", 34.7466, 113.6253),
        "青岛" to Triple("山东省，中国", 36.0671, 120.3826),
        "济南" to Triple("山东省，中国", 36.6512, 117.1201),
        "厦门" to Triple("福建省，中国", 24.4798, 118.0894),
        "福州" to Triple("福建省，中国", 26.0745, 119.2965),
        "合肥" to Triple("安徽省，中国", 31.8206, 117.2272),
        "昆明" to Triple("云南省，中国", 24.8801, 102.8329),
        "哈尔滨" to Triple("黑龙江省，中国", 45.8038, 126.5350),
        "沈阳" to Triple("辽宁省，中国", 41.8057, 123.4315),
        "大连" to Triple("辽宁省，中国", 38.9140, 121.6147),
        "香港" to Triple("中国香港", 22.3193, 114.1694),
        "澳门" to Triple("中国澳门", 22.1987, 113.5439),
        "台北" to Triple("中国台湾", 25.0330, 121.5654)
    )

    /**
     * Strips the same filler words as cleanCityQuery. When nothing remains, it falls back to the
     * first listed city found in the raw input, or else "广州". Example: "今天天气怎么样" cleans to empty
     * and contains no listed city, so the result is "广州".
     */
    fun cleanLocation(input: String): String {
        // Each replace removes every occurrence anywhere in the string, not only at the ends.
        val cleaned = input.trim()
            .replace("请问", "")
            .replace("今天", "")
            .replace("明天", "")
            .replace("现在", "")
            .replace("天气", "")
            .replace("怎么样", "")
            .replace("查一下", "")
            .replace("查询", "")
            .replace("的", "")
            .replace("？", "")
            .replace("?", "")
            .replace("。", "")
            .trim()
        // A non-empty result is returned as is, without being checked against any city list.
        if (cleaned.isNotEmpty()) return cleaned
        val common = listOf("韶关", "广州", "深圳", "上海", "北京", "杭州", "成都",
            "重庆", "香港", "澳门", "东京", "大阪", "纽约", "伦敦", "巴黎", "新加坡")
        return common.firstOrNull { input.contains(it) } ?: "广州"
    }

    /**
     * Returns true for district names that repeat a known city or province; callers treat such
     * names as nonexistent. Only cleaned names of at least three characters ending in 区 or 县 are
     * examined. "北京区" has the stem "北京", which is in the set. "广州市广州区" has the stem "广州市广州", which
     * matches the city-市-city form. Shorter names such as "天河" always return false.
     */
    fun isBogusSelfNamedDistrict(rawName: String, parentCity: String? = null): Boolean {
        val cleaned = cleanCityQuery(rawName)
        if (cleaned.length < 3 || !(cleaned.endsWith("区") || cleaned.endsWith("县"))) return false
        val stem = cleaned.dropLast(1)
        if (stem in bogusSelfNamedDistrictStems) return true
        // Catches doubled forms built from any known stem, e.g. "上海上海区" (stem "上海上海") or "广州市广州区",
        // even when no parent city is given.
        for (city in bogusSelfNamedDistrictStems) {
            if (stem == "${city}市$city" || stem == "$city$city") return true
        }
        // The parent can only add matches; a true result found above is returned before this
        // point.
        if (!parentCity.isNullOrBlank()) {
            val parent = cleanCityQuery(parentCity)
            for (city in bogusSelfNamedDistrictStems) {
                if (parent.contains(city) &&
                    (stem == city || stem == "${city}市$city" || stem == "$city$city")
                ) {
                    return true
                }
            }
            // Covers parents outside the known set. With parent "江门市" the parent stem is "江门", so
            // "江门区" (stem "江门") returns true. The 2..6 length range keeps very short or long
            // parent strings from matching.
            val parentStem = parent.removeSuffix("市").trim()
            if (parentStem.length in 2..6 &&
                (stem == parentStem || stem == "${parentStem}市$parentStem" || stem == "$parentStem$parentStem")
            ) {
                return true
            }
        }
        return false
    }

    // 从“XX市YY区”“XXYY区”中取出区县名主干（YY），用于筛选地理编码结果
    private fun extractExplicitDistrictStem(cleaned: String): String? {
        // Returns null for names shorter than three characters or without a 区/县 suffix, which
        // turns candidate filtering off in the geocoding loops.
        if (cleaned.length < 3 || !(cleaned.endsWith("区") || cleaned.endsWith("县"))) return null
        var stem = cleaned.dropLast(1)
        // Only the first known city prefix in set order is stripped. A bare stem equal to a city
        // is kept, because the length guards fail. Example: "广州市天河区" gives the stem "广州市天河", the
        // prefix "广州市" is removed, and "天河" remains; "北京区" stays "北京".
        for (city in bogusSelfNamedDistrictStems) {
            if (stem.startsWith("${city}市") && stem.length > city.length + 1) {
                stem = stem.removePrefix("${city}市")
                break
            }
            if (stem.startsWith(city) && stem.length > city.length) {
                stem = stem.removePrefix(city)
                break
            }
        }
        // A single-character remainder yields null, so a one-character stem is never used as a
        // substring filter. Example: "广州市东区" strips to "东" and returns null.
        return if (stem.length >= 2) stem else null
    }

    /**
     * Lightweight lookup: it always geocodes over the network without using the coordinate table,
     * and returns the current conditions plus today's range, or null on any failure. The callback
     * is invoked once, on the main thread.
     */
    fun fetchWeather(locationName: String, onResult: (AndroidCityWeatherData?) -> Unit) {
        val clean = cleanCityQuery(locationName)
        // The rejection is still posted rather than called directly, so the callback never runs
        // synchronously inside fetchWeather.
        if (clean.isEmpty() || isBogusSelfNamedDistrict(clean)) {
            mainHandler.post { onResult(null) }
            return
        }
        executor.execute {
            // runCatching turns network errors, malformed JSON and a missing latitude or longitude
            // (getDouble throws) into a null result; getOrNull below discards the exception.
            val data = runCatching {
                val encoded = URLEncoder.encode(clean, "UTF-8")
                // count=5 asks for up to five candidates; language=zh returns Chinese names, which
                // the district-stem filter compares against.
                val geoUrl = URL("https://geocoding-api.open-meteo.com/v1/search?name=$encoded&count=5&language=zh&format=json")
                val geoConn = (geoUrl.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000
                    readTimeout = 6000
                }
                // A non-2xx status ends with null without reading the body.
                if (geoConn.responseCode !in 200..299) {
                    geoConn.disconnect()
                    return@runCatching null
                }
                val geoStr = geoConn.inputStream.bufferedReader().use { it.readText() }
                // A response without a results array, as for an unknown name, gives null.
                val results = JSONObject(geoStr).optJSONArray("results") ?: return@runCatching null
                val districtStem = extractExplicitDistrictStem(clean)
                var match: JSONObject? = null
                // Without a district stem the first candidate wins. With a stem, the first
                // candidate whose name, admin2 or admin3 contains it wins, e.g. "天河" for "广州市天河区".
                // If no candidate qualifies, match stays null and the result is null.
                for (i in 0 until results.length()) {
                    val candidate = results.optJSONObject(i) ?: continue
                    if (districtStem != null) {
                        // A stem that is itself a city or province name only accepts a candidate
                        // named exactly as the district. "广东广州区" only fails here: its stem
                        // "广东广州" loses the "广东" prefix and leaves "广州". The check sits inside the
                        // loop, so it fires only when there is at least one candidate.
                        if (districtStem in bogusSelfNamedDistrictStems &&
                            candidate.optString("name") != clean.takeLast(districtStem.length + 1)
                        ) continue
                        // Joining with commas lets one contains call search all three fields;
                        // optString gives an empty string for an absent field.
                        val names = listOf(
                            candidate.optString("name"),
                            candidate.optString("admin2"),
                            candidate.optString("admin3")
                        ).joinToString(",")
                        if (!names.contains(districtStem)) continue
                    }
                    match = candidate
                    break
                }
                val place = match ?: return@runCatching null
                val lat = place.getDouble("latitude")
                val lon = place.getDouble("longitude")
                // Falls back to the cleaned query when the candidate has no name.
                val name = place.optString("name").ifEmpty { clean }
                val admin = place.optString("admin1").takeIf { it.isNotEmpty() }
                val country = place.optString("country").takeIf { it.isNotEmpty() }
                // Empty parts are dropped before the rest are joined with a full-width comma, e.g.
                // "天河区，广东省，中国".
                val displayName = listOfNotNull(name.takeIf { it.isNotEmpty() }, admin, country).joinToString("，")

                // timezone=auto makes the service report times in the location's local zone;
                // forecast_days=1 limits each daily array to today, which is read at index 0
                // below.
                val weatherUrl = URL(
                    "https://api.open-meteo.com/v1/forecast" +
                        "?latitude=$lat&longitude=$lon" +
                        "&current=temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m" +
                        "&daily=temperature_2m_max,temperature_2m_min,precipitation_probability_max" +
                        "&timezone=auto&forecast_days=1"
                )
                val wConn = (weatherUrl.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000
                    readTimeout = 6000
                }
                if (wConn.responseCode !in 200..299) {
                    wConn.disconnect()
                    return@runCatching null
                }
                val wStr = wConn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(wStr)
                val current = root.getJSONObject("current")
                val daily = root.optJSONObject("daily")
                // A missing weather_code defaults to 1, which weatherDescription maps to its
                // mostly-clear text.
                val code = current.optInt("weather_code", 1)

                // Missing current fields default to 0. A missing daily object or array gives null
                // for the three nullable fields, while JSONArray.optDouble on a present array with
                // no usable value at index 0 yields NaN.
                AndroidCityWeatherData(
                    cityName = name,
                    displayName = displayName.ifEmpty { name },
                    temperature = current.optDouble("temperature_2m", 0.0),
                    apparentTemperature = current.optDouble("apparent_temperature", 0.0),
                    weatherCode = code,
                    weatherDescription = weatherDescription(code),
                    humidity = current.optInt("relative_humidity_2m", 0),
                    windSpeed = current.optDouble("wind_speed_10m", 0.0),
                    minTemperature = daily?.optJSONArray("temperature_2m_min")?.optDouble(0),
                    maxTemperature = daily?.optJSONArray("temperature_2m_max")?.optDouble(0),
                    precipitationProbability = daily?.optJSONArray("precipitation_probability_max")?.optInt(0)
                )
            }.getOrNull()
            // Posted from the worker thread, so the callback receives either the built data or
            // null on the main thread.
            mainHandler.post { onResult(data) }
        }
    }

    /**
     * Trims, removes each filler word and punctuation mark wherever it occurs, and trims again;
     * the result may be empty. Example: "请问广州天河区的天气怎么样？" becomes "广州天河区". Both fetch methods and
     * isBogusSelfNamedDistrict run names through this before matching.
     */
    fun cleanCityQuery(input: String): String = input.trim()
        .replace("请问", "")
        .replace("今天", "")
        .replace("明天", "")
        .replace("现在", "")
        .replace("天气", "")
        .replace("怎么样", "")
        .replace("查一下", "")
        .replace("查询", "")
        .replace("的", "")
        .replace("？", "")
        .replace("?", "")
        .replace("。", "")
        .trim()

    /**
     * Resolves a cleaned name against the coordinate table without network access. It returns the
     * matched key together with its region label, latitude and longitude. Steps run in order: the
     * exact key, the key plus 区, a known city prefix stripped, then a trailing 市 removed. Null
     * means either that the caller should fall back to geocoding or that a self-named district was
     * seen.
     */
    private fun lookupFastCityCoordinate(cleanCity: String): Pair<String, Triple<String, Double, Double>>? {
        if (isBogusSelfNamedDistrict(cleanCity)) return null
        fastCityCoordinates[cleanCity]?.let { return cleanCity to it }
        // Lets a bare district name such as "海珠" hit the key "海珠区".
        fastCityCoordinates["${cleanCity}区"]?.let { return "${cleanCity}区" to it }
        // Prefixes with 市 come before the bare city name, so "广州市天河" strips to "天河" rather than
        // "市天河". The loop does not stop at the first matching prefix, so "广州市X" also tries "广州",
        // which leaves "市X". Example: "深圳南山" strips "深圳" and hits "南山".
        for (prefix in listOf("广州市", "广州", "深圳市", "深圳", "北京市", "北京", "上海市", "上海", "杭州市", "杭州", "成都市", "成都")) {
            if (cleanCity.startsWith(prefix) && cleanCity.length > prefix.length) {
                val district = cleanCity.removePrefix(prefix).trim()
                // A self-named remainder under the stripped city, such as "广州区" after "广州市", stops
                // the lookup entirely instead of trying the later steps.
                if (isBogusSelfNamedDistrict(district, prefix)) return null
                fastCityCoordinates[district]?.let { return district to it }
                fastCityCoordinates["${district}区"]?.let { return "${district}区" to it }
            }
        }
        // Example: "杭州市" misses the exact, 区 and prefix steps, because the bare "杭州" prefix leaves
        // only "市". It then drops 市 and hits "杭州".
        if (cleanCity.length > 2 && cleanCity.endsWith("市")) {
            val withoutCity = cleanCity.dropLast(1)
            fastCityCoordinates[withoutCity]?.let { return withoutCity to it }
        }
        return null
    }

    /**
     * Full forecast: current conditions, up to 24 hourly points starting at the current hour, and
     * the daily points the service returns, up to seven. The location comes from explicit
     * coordinates if both are given, else from the coordinate table, else from geocoding. Exactly
     * one of onSuccess or onError runs, on the main thread; onError receives the message of
     * whatever exception ended the work.
     */
    fun fetchDetailedForecast(
        locationName: String = "",
        latitude: Double? = null,
        longitude: Double? = null,
        onSuccess: (AndroidCityWeatherData) -> Unit,
        onError: (String) -> Unit
    ) {
        // Cleaning runs on the caller's thread. Everything after it, including validation errors,
        // is reported asynchronously through the callbacks.
        val cleanCity = cleanCityQuery(locationName)
        executor.execute {
            runCatching {
                val (resolvedName, coords, fastDisplayName) = when {
                    // Coordinates skip every name check, so an empty or self-named name is
                    // accepted here and used only as the label, defaulting to "当前位置".
                    latitude != null && longitude != null -> {
                        val name = cleanCity.ifEmpty { "当前位置" }
                        Triple(name, latitude to longitude, name)
                    }
                    cleanCity.isEmpty() -> {
                        throw IllegalArgumentException("请输入要查询的城市名称")
                    }
                    // Rejected before the table or geocoding, so names like "北京区" never resolve to
                    // the city itself.
                    isBogusSelfNamedDistrict(cleanCity) -> {
                        throw IllegalArgumentException("未找到「$cleanCity」行政区划，请输入具体区县名称")
                    }
                    else -> {
                        val fastHit = lookupFastCityCoordinate(cleanCity)
                        if (fastHit != null) {
                            val (matchedName, coord) = fastHit
                            // The display name joins the matched key and its region label, e.g.
                            // "天河，广州市，广东省".
                            Triple(matchedName, coord.second to coord.third, "$matchedName，${coord.first}")
                        } else {
                            val encoded = URLEncoder.encode(cleanCity, "UTF-8")
                            val geoUrl = URL(
                                "https://geocoding-api.open-meteo.com/v1/search?" +
                                    "name=$encoded&count=5&language=zh&format=json"
                            )
                            val geoConn = (geoUrl.openConnection() as HttpURLConnection).apply {
                                connectTimeout = 8000
                                readTimeout = 8000
                            }
                            val geoCode = geoConn.responseCode
                            // Disconnect happens before check throws, which releases the failed
                            // connection; the resulting IllegalStateException message, with the
                            // status code, reaches onError.
                            if (geoCode !in 200..299) geoConn.disconnect()
                            check(geoCode in 200..299) {
                                "城市地理编码服务暂不可用 ($geoCode)"
                            }
                            val geoStr = geoConn.inputStream.bufferedReader().use { it.readText() }
                            val results = JSONObject(geoStr).optJSONArray("results")
                            // A missing results array and a filtered list with no match produce
                            // the same not-found message.
                            check(results != null) {
                                "未找到「$cleanCity」的天气信息"
                            }
                            // Same candidate filter as in fetchWeather: the first candidate that
                            // passes the district-stem test, or simply the first one when the name
                            // has no stem.
                            val districtStem = extractExplicitDistrictStem(cleanCity)
                            var match: JSONObject? = null
                            for (i in 0 until results.length()) {
                                val candidate = results.optJSONObject(i) ?: continue
                                if (districtStem != null) {
                                    if (districtStem in bogusSelfNamedDistrictStems &&
                                        candidate.optString("name") != cleanCity.takeLast(districtStem.length + 1)
                                    ) {
                                        continue
                                    }
                                    val names = listOf(
                                        candidate.optString("name"),
                                        candidate.optString("admin2"),
                                        candidate.optString("admin3")
                                    ).joinToString(",")
                                    if (!names.contains(districtStem)) continue
                                }
                                match = candidate
                                break
                            }
                            val place = checkNotNull(match) {
                                "未找到「$cleanCity」的天气信息"
                            }
                            val lat = place.getDouble("latitude")
                            val lon = place.getDouble("longitude")
                            val name = place.optString("name").ifEmpty { cleanCity }
                            val admin = place.optString("admin1").takeIf { it.isNotEmpty() }
                            val country = place.optString("country").takeIf { it.isNotEmpty() }
                            Triple(
                                name,
                                lat to lon,
                                listOfNotNull(name.takeIf { it.isNotEmpty() }, admin, country).joinToString("，")
                            )
                        }
                    }
                }

                // Requests seven days with hourly data. timezone=auto keeps hourly and daily times
                // in the location's local time, so they can be matched against current.time below.
                val weatherUrl = URL(
                    "https://api.open-meteo.com/v1/forecast" +
                        "?latitude=${coords.first}&longitude=${coords.second}" +
                        "&current=temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m" +
                        "&hourly=temperature_2m,weather_code,precipitation_probability" +
                        "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max,uv_index_max" +
                        "&timezone=auto&forecast_days=7"
                )
                val wConn = (weatherUrl.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                val wCode = wConn.responseCode
                if (wCode !in 200..299) wConn.disconnect()
                check(wCode in 200..299) { "天气服务暂不可用 ($wCode)" }
                val wStr = wConn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(wStr)
                // Unlike the hourly and daily blocks, current data is required; its absence fails
                // the whole request.
                val current = root.optJSONObject("current")
                check(current != null) { "天气响应缺少实时数据" }
                val currentTime = current.optString("time")
                // Keeps the date-and-hour part of the ISO local time (yyyy-MM-ddTHH), which is
                // used as a prefix to find the matching hourly slot.
                val currentHour = currentTime.take(13)
                val currentCode = current.optInt("weather_code", 1)

                val hourlyObj = root.optJSONObject("hourly")
                val hourlyTimes = hourlyObj?.optJSONArray("time")
                val hourlyTemps = hourlyObj?.optJSONArray("temperature_2m")
                val hourlyCodes = hourlyObj?.optJSONArray("weather_code")
                val hourlyPrecips = hourlyObj?.optJSONArray("precipitation_probability")
                val hourlyForecasts = mutableListOf<AndroidWeatherHourlyPoint>()
                if (hourlyTimes != null && hourlyTemps != null) {
                    // Stays 0 when the current time is missing or no hourly entry shares its hour,
                    // so the list then starts at the first hourly slot.
                    var startIndex = 0
                    if (currentHour.isNotEmpty()) {
                        for (i in 0 until hourlyTimes.length()) {
                            if (hourlyTimes.optString(i).startsWith(currentHour)) {
                                startIndex = i
                                break
                            }
                        }
                    }
                    // Takes at most 24 points. With 168 hourly entries and a match at index 15,
                    // points 15 through 38 are taken; near the end of the array fewer remain.
                    val endIndex = minOf(startIndex + 24, hourlyTimes.length())
                    for (i in startIndex until endIndex) {
                        val iso = hourlyTimes.optString(i)
                        // Takes the HH:mm part after 'T'; a value without 'T' keeps the whole
                        // string, cut to five characters.
                        val label = iso.substringAfter('T', iso).take(5)
                        // A missing code array or entry falls back to the current weather code; a
                        // missing precipitation value becomes 0.
                        hourlyForecasts.add(
                            AndroidWeatherHourlyPoint(
                                timeLabel = label,
                                temperature = hourlyTemps.optDouble(i, 0.0),
                                weatherCode = hourlyCodes?.optInt(i, currentCode) ?: currentCode,
                                precipitationProbability = hourlyPrecips?.optInt(i, 0) ?: 0
                            )
                        )
                    }
                }

                val daily = root.optJSONObject("daily")
                val dailyTimes = daily?.optJSONArray("time")
                val dailyCodes = daily?.optJSONArray("weather_code")
                val dailyMax = daily?.optJSONArray("temperature_2m_max")
                val dailyMin = daily?.optJSONArray("temperature_2m_min")
                val dailyPrecip = daily?.optJSONArray("precipitation_probability_max")
                val dailyUvMax = daily?.optJSONArray("uv_index_max")
                // Indexed by Calendar.DAY_OF_WEEK minus 1, because that field runs from 1 for
                // Sunday to 7 for Saturday.
                val weekdayLabels = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
                // Locale.US keeps digit parsing independent of the device locale. The date is
                // parsed and read back in the same default time zone, so the weekday is not
                // shifted.
                val dailyFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val dailyForecasts = mutableListOf<AndroidWeatherDailyPoint>()
                if (dailyTimes != null) {
                    for (i in 0 until dailyTimes.length()) {
                        val isoDate = dailyTimes.optString(i)
                        val dailyCode = dailyCodes?.optInt(i, currentCode) ?: currentCode
                        // The first two entries are labelled by position. Later ones get a weekday
                        // name, or the last five characters (MM-dd) if parsing fails or returns
                        // null.
                        val dateLabel = when (i) {
                            0 -> "今天"
                            1 -> "明天"
                            else -> runCatching {
                                val date = dailyFormat.parse(isoDate)
                                if (date != null) {
                                    val cal = Calendar.getInstance().apply { time = date }
                                    weekdayLabels[cal.get(Calendar.DAY_OF_WEEK) - 1]
                                } else {
                                    isoDate.takeLast(5)
                                }
                            }.getOrElse { isoDate.takeLast(5) }
                        }
                        // The raw ISO date goes into dateLabel and the computed label goes into
                        // dayLabel.
                        dailyForecasts.add(
                            AndroidWeatherDailyPoint(
                                dateLabel = isoDate,
                                dayLabel = dateLabel,
                                weatherCode = dailyCode,
                                weatherDescription = weatherDescription(dailyCode),
                                minTemperature = dailyMin?.optDouble(i, 0.0) ?: 0.0,
                                maxTemperature = dailyMax?.optDouble(i, 0.0) ?: 0.0,
                                precipitationProbability = dailyPrecip?.optInt(i, 0) ?: 0
                            )
                        )
                    }
                }

                // Today's min, max and precipitation come from index 0 of the daily arrays.
                // uvIndexMax is truncated to an Int, e.g. 6.8 becomes 6, and a NaN from a missing
                // value converts to 0.
                AndroidCityWeatherData(
                    cityName = resolvedName,
                    displayName = fastDisplayName.ifEmpty { resolvedName },
                    temperature = current.optDouble("temperature_2m", 0.0),
                    apparentTemperature = current.optDouble("apparent_temperature", 0.0),
                    weatherCode = currentCode,
                    weatherDescription = weatherDescription(currentCode),
                    humidity = current.optInt("relative_humidity_2m", 0),
                    windSpeed = current.optDouble("wind_speed_10m", 0.0),
                    minTemperature = dailyMin?.optDouble(0),
                    maxTemperature = dailyMax?.optDouble(0),
                    precipitationProbability = dailyPrecip?.optInt(0),
                    uvIndexMax = dailyUvMax?.optDouble(0)?.toInt(),
                    hourly = hourlyForecasts,
                    daily = dailyForecasts
                )
            }.onSuccess { result ->
                mainHandler.post { onSuccess(result) }
            }.onFailure { err ->
                mainHandler.post {
                    // An exception without a message gets a generic retry text.
                    onError(err.message ?: "天气查询失败，请稍后再试")
                }
            }
        }
    }

    /**
     * Maps the service's numeric weather codes to Chinese text; any code not listed falls through
     * to "舒适".
     */
    private fun weatherDescription(code: Int): String = when (code) {
        0 -> "晴"
        1, 2 -> "以晴为主/少云"
        3 -> "多云"
        45, 48 -> "有雾"
        51, 53, 55, 56, 57 -> "毛毛雨"
        61, 63, 65, 66, 67 -> "降雨"
        71, 73, 75, 77 -> "降雪"
        80, 81, 82 -> "阵雨"
        85, 86 -> "阵雪"
        95, 96, 99 -> "雷暴"
        else -> "舒适"
    }
}
