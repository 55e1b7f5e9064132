/*
 * Two Robolectric tests of weather features. The first resets the shared location manager, waits
 * for MainActivity to place the device from its address, then calls the world hall page's skill
 * methods through SkillsWalk. These are device.getLocation, weather.getForecast on the returned
 * coordinates, and weather.searchCity with an unknown place. The second calls
 * AndroidWeatherService directly for a city forecast and for a made-up district. It also records a
 * city in the weather history and checks that an error sent through AndroidObservability reaches
 * SkillRoutes.crashes with the phone number scrubbed.
 */
package cn.fenroren.okichat.android

import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.SkillRoutes
import cn.fenroren.okichat.backend.WeatherRoutes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidWeatherServiceTest {
    @Test
    fun aLittleWorldPageForecastsTheWeatherWhereTheDeviceIsPlacedByItsAddress() {
        val locations = AndroidDeviceLocationManager.shared
        // The location manager is shared, so it is reset first; a snapshot left by an earlier test
        // could otherwise satisfy the "ip" check.
        locations.resetForTesting()
        val walk = SkillsWalk()
        // MainActivity places the device as it starts; without location permission, by its address.
        assertTrue(walk.screen.waitUntil { locations.currentLocationSnapshot().source == "ip" })
        // The placed city must be one of the gazetteer's admin2 names, which ties the location to
        // the backend's own data.
        assertTrue(locations.currentLocationSnapshot().city in WeatherRoutes.gazetteer.map { it.admin2 })

        val here = walk.call(walk.hall(), "device.getLocation").getJSONObject("result")
        assertTrue(here.toString(), here.getString("city") in WeatherRoutes.gazetteer.map { it.admin2 })
        val forecast = walk.call(
            walk.hall(), "weather.getForecast",
            JSONObject().put("latitude", here.getDouble("latitude")).put("longitude", here.getDouble("longitude")),
        ).getJSONObject("result")
        assertEquals("当前位置", forecast.getString("cityName"))
        val week = forecast.getJSONArray("daily")
        // The forecast holds 7 daily entries and 24 hourly ones.
        assertEquals(listOf(7, 24), listOf(week.length(), forecast.getJSONArray("hourly").length()))
        assertEquals("今天", week.getJSONObject(0).getString("dayLabel"))
        assertTrue(week.getJSONObject(0).getDouble("minTemperature") < week.getJSONObject(0).getDouble("maxTemperature"))

        // A place the geocoder does not know fails with the page's message.
        assertEquals("未找到「火星城」的天气信息", walk.call(walk.hall(), "weather.searchCity", JSONObject().put("query", "火星城")).getString("error"))
    }

    @Test
    fun aCitysWeatherGoesIntoTheHistoryAMadeUpDistrictFailsAndCrashesAreReportedScrubbed() {
        BackendStandIn.start()
        val context = RuntimeEnvironment.getApplication()
        var forecast: AndroidCityWeatherData? = null
        // onError throws, so any error callback fails the test.
        AndroidWeatherService.fetchDetailedForecast("三亚市", onSuccess = { forecast = it }, onError = { throw AssertionError(it) })
        assertTrue(idleUntil { forecast != null })
        assertEquals("三亚，海南省，中国", forecast!!.displayName)
        // The history records the short city name, not the display name, which is why the most
        // recent entry reads "三亚".
        AndroidWeatherHistoryStore.record(context, location = forecast!!.cityName)
        assertEquals("三亚", AndroidWeatherHistoryStore.recentLocations(context).first())
        // A district named after its own city is made up.
        var quick: AndroidCityWeatherData? = AndroidCityWeatherData("", "", 0.0, 0.0, 0, "", 0, 0.0)
        AndroidWeatherService.fetchWeather("广州区") { quick = it }
        // "广州区" is a district named after its own city, so the callback must deliver null.
        assertTrue(idleUntil { quick == null })

        AndroidObservability.captureError("SkillTestError", "查快递失败，手机号 13812345678")
        assertTrue(idleUntil { SkillRoutes.crashes.any { it.optString("error_type") == "SkillTestError" } })
        val event = SkillRoutes.crashes.last { it.optString("error_type") == "SkillTestError" }
        // The phone number in the message arrives as [REDACTED_PHONE] while the rest of the text
        // is kept.
        assertEquals("查快递失败，手机号 [REDACTED_PHONE]", event.optString("message"))
    }
}
