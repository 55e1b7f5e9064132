// Part of the backend stand-in (see BackendStandIn): the public services the app calls for weather
// and location, open-meteo's geocoding and forecast and ipwho.is. Places come from a small
// gazetteer; a forecast is worked out from the coordinates and the date (warmer towards the
// equator, a daily curve, rain on some days), so the same place and hour always answer the same.
// ipwho.is places the caller's address at one of the gazetteer's cities. report() tells a place's
// weather in words, for the chat's weather turns.
package cn.fenroren.okichat.backend

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * Serves geocoding, forecast and address lookups from the same pure functions of latitude,
 * longitude and date. seed feeds both dayMean and rainChance, and weatherCode sorts rainChance
 * into four codes. report and the forecast route call the same helpers, so a place's chat text and
 * its forecast JSON agree for the same hour. Only the fields named in the current, hourly and
 * daily lists are filled in.
 */
object WeatherRoutes : RouteSet {
    class Place(val name: String, val admin1: String, val admin2: String, val latitude: Double, val longitude: Double)

    val gazetteer = listOf(
        Place("北京", "北京市", "北京市", 39.9042, 116.4074),
        Place("上海", "上海市", "上海市", 31.2304, 121.4737),
        Place("杭州", "浙江省", "杭州市", 30.2741, 120.1551),
        Place("西湖区", "浙江省", "杭州市", 30.2595, 120.1300),
        Place("成都", "四川省", "成都市", 30.5728, 104.0668),
        Place("哈尔滨", "黑龙江省", "哈尔滨市", 45.8038, 126.5350),
        Place("三亚", "海南省", "三亚市", 18.2528, 109.5119),
        Place("西安", "陕西省", "西安市", 34.3416, 108.9398),
        Place("拉萨", "西藏自治区", "拉萨市", 29.6500, 91.1000),
    )

    private val zone = ZoneId.of("Asia/Shanghai")
    private val hourFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    private fun seed(lat: Double, lon: Double, day: LocalDate) = abs((lat * 1000).toInt() * 31 + (lon * 1000).toInt() * 17 + day.toEpochDay().toInt() * 7)

    /** Mean temperature of a day: colder with latitude and in winter. */
    private fun dayMean(lat: Double, lon: Double, day: LocalDate): Double {
        val season = cos((day.dayOfYear - 200) / 365.0 * 2 * Math.PI)
        return 28.0 - (abs(lat) - 18.0) * 0.7 + season * 9.0 + (seed(lat, lon, day) % 5 - 2)
    }

    private fun temperatureAt(lat: Double, lon: Double, time: LocalDateTime): Double {
        val daily = cos((time.hour - 15) / 24.0 * 2 * Math.PI) * 4.0
        return ((dayMean(lat, lon, time.toLocalDate()) + daily) * 10).roundToInt() / 10.0
    }

    private fun rainChance(lat: Double, lon: Double, day: LocalDate): Int = seed(lat, lon, day) % 9 * 10

    private fun weatherCode(lat: Double, lon: Double, day: LocalDate): Int = when (rainChance(lat, lon, day)) {
        in 0..20 -> 0
        in 21..40 -> 2
        in 41..60 -> 3
        else -> 61
    }

    private fun dayTemperature(lat: Double, lon: Double, day: LocalDate, offset: Int) = ((dayMean(lat, lon, day) + offset) * 10).roundToInt() / 10.0

    /** The gazetteer's places that [name] names, as the geocoding search finds them. */
    private fun find(name: String) = gazetteer.filter { it.name.contains(name) || name.contains(it.name) || it.admin2.startsWith(name) }

    /** Today's weather at the place [name] names, in words, worked out as the forecast is; null for a place not known. */
    fun report(name: String): String? {
        val place = name.trim().takeIf(String::isNotEmpty)?.let(::find)?.firstOrNull() ?: return null
        val (lat, lon) = place.latitude to place.longitude
        val now = LocalDateTime.now(zone)
        val today = now.toLocalDate()
        val sky = when (weatherCode(lat, lon, today)) { 0 -> "晴"; 2 -> "多云"; 3 -> "阴"; else -> "有雨" }
        return "${place.name}今天$sky，现在 ${temperatureAt(lat, lon, now)}°C，最高 ${dayTemperature(lat, lon, today, 4)}°C，" +
            "最低 ${dayTemperature(lat, lon, today, -4)}°C，降水概率 ${rainChance(lat, lon, today)}%。"
    }

    private fun list(names: String?): Set<String> = names.orEmpty().split(',').filter { it.isNotBlank() }.toSet()

    override fun register(backend: BackendStandIn) {
        backend.route("GET", "/v1/search") { call ->
            val name = call.query("name").orEmpty().trim()
            if (name.isEmpty()) return@route json(400, JSONObject().put("error", true).put("reason", "Parameter name is required"))
            val count = call.query("count")?.toIntOrNull()?.coerceIn(1, 100) ?: 10
            val hits = find(name).take(count)
            val body = JSONObject().put("generationtime_ms", 0.1)
            if (hits.isNotEmpty()) {
                body.put(
                    "results",
                    jsonArray(
                        hits.mapIndexed { index, place ->
                            JSONObject()
                                .put("id", 1000 + gazetteer.indexOf(place))
                                .put("name", place.name)
                                .put("latitude", place.latitude)
                                .put("longitude", place.longitude)
                                .put("country", "中国")
                                .put("country_code", "CN")
                                .put("admin1", place.admin1)
                                .put("admin2", place.admin2)
                                .put("timezone", "Asia/Shanghai")
                                .put("rank", index)
                        },
                    ),
                )
            }
            ok(body)
        }
        backend.route("GET", "/v1/forecast") { call ->
            val lat = call.query("latitude")?.toDoubleOrNull()
            val lon = call.query("longitude")?.toDoubleOrNull()
            if (lat == null || lon == null || abs(lat) > 90 || abs(lon) > 180) {
                return@route json(400, JSONObject().put("error", true).put("reason", "Latitude and longitude are required"))
            }
            val days = call.query("forecast_days")?.toIntOrNull()?.coerceIn(1, 16) ?: 7
            val now = LocalDateTime.now(zone).withMinute(0).withSecond(0).withNano(0)
            val today = now.toLocalDate()
            // Times here are always local to Asia/Shanghai, and the request's timezone parameter
            // is ignored; open-meteo uses the zone the caller asks for.
            val body = JSONObject()
                .put("latitude", lat)
                .put("longitude", lon)
                .put("timezone", "Asia/Shanghai")
            val current = list(call.query("current"))
            if (current.isNotEmpty()) {
                val temp = temperatureAt(lat, lon, now)
                val values = mapOf(
                    "temperature_2m" to temp,
                    "relative_humidity_2m" to 40 + rainChance(lat, lon, today) / 2,
                    "apparent_temperature" to ((temp - 1.5) * 10).roundToInt() / 10.0,
                    "weather_code" to weatherCode(lat, lon, today),
                    "wind_speed_10m" to (seed(lat, lon, today) % 200) / 10.0,
                )
                body.put("current", JSONObject().put("time", now.format(hourFormat)).apply {
                    current.forEach { key -> values[key]?.let { put(key, it) } }
                })
            }
            val hourly = list(call.query("hourly"))
            if (hourly.isNotEmpty()) {
                val times = (0 until days * 24).map { today.atStartOfDay().plusHours(it.toLong()) }
                body.put("hourly", JSONObject().put("time", JSONArray(times.map { it.format(hourFormat) })).apply {
                    if ("temperature_2m" in hourly) put("temperature_2m", JSONArray(times.map { temperatureAt(lat, lon, it) }))
                    if ("weather_code" in hourly) put("weather_code", JSONArray(times.map { weatherCode(lat, lon, it.toLocalDate()) }))
                    if ("precipitation_probability" in hourly) put("precipitation_probability", JSONArray(times.map { rainChance(lat, lon, it.toLocalDate()) }))
                })
            }
            val daily = list(call.query("daily"))
            if (daily.isNotEmpty()) {
                val dates = (0 until days).map { today.plusDays(it.toLong()) }
                body.put("daily", JSONObject().put("time", JSONArray(dates.map { it.toString() })).apply {
                    if ("weather_code" in daily) put("weather_code", JSONArray(dates.map { weatherCode(lat, lon, it) }))
                    if ("temperature_2m_max" in daily) put("temperature_2m_max", JSONArray(dates.map { dayTemperature(lat, lon, it, 4) }))
                    if ("temperature_2m_min" in daily) put("temperature_2m_min", JSONArray(dates.map { dayTemperature(lat, lon, it, -4) }))
                    if ("precipitation_probability_max" in daily) put("precipitation_probability_max", JSONArray(dates.map { rainChance(lat, lon, it) }))
                    if ("uv_index_max" in daily) put("uv_index_max", JSONArray(dates.map { (12 - abs(lat) / 8).roundToInt().coerceAtLeast(1) }))
                })
            }
            ok(body)
        }
        // ipwho.is: where the caller's address is.
        backend.route("GET", "/") { call ->
            // Every caller is on this machine; a forwarded address stands for a remote one.
            val ip = call.header("X-Forwarded-For")?.substringBefore(',')?.trim() ?: "127.0.0.1"
            // Any address, loopback included, is mapped by its hash to one of the nine gazetteer
            // places, whereas ipwho.is looks up where the actual address is.
            val place = gazetteer[abs(ip.hashCode()) % gazetteer.size]
            ok(
                JSONObject()
                    .put("ip", ip)
                    .put("success", true)
                    .put("type", "IPv4")
                    .put("country", "中国")
                    .put("country_code", "CN")
                    .put("region", place.admin1)
                    .put("city", place.admin2)
                    .put("latitude", place.latitude)
                    .put("longitude", place.longitude),
            )
        }
    }
}
