package cn.fenroren.okichat.android

import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.SkillRoutes
import cn.fenroren.okichat.backend.WeatherRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidWeatherServiceTest {
    private val backend = BackendStandIn.start()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aCitysWeatherComesWithItsDayAndWeekAndGoesIntoTheHistory() {
        var forecast: AndroidCityWeatherData? = null
        var error: String? = null
        AndroidWeatherService.fetchDetailedForecast("三亚市", onSuccess = { forecast = it }, onError = { error = it })
        assertTrue(idleUntil { forecast != null || error != null })
        val data = forecast ?: throw AssertionError(error)
        assertEquals("三亚，海南省，中国", data.displayName)
        assertEquals(listOf("今天", "明天"), data.daily.take(2).map { it.dayLabel })
        assertEquals(7, data.daily.size)
        assertEquals(24, data.hourly.size)
        assertTrue(data.minTemperature!! < data.maxTemperature!!)
        AndroidWeatherHistoryStore.record(context, location = data.cityName)
        assertEquals(listOf("三亚"), AndroidWeatherHistoryStore.recentLocations(context))

        // A place the geocoder does not know, and a made-up district named after its city, fail.
        error = null
        AndroidWeatherService.fetchDetailedForecast("火星城", onSuccess = { forecast = it }, onError = { error = it })
        assertTrue(idleUntil { error != null })
        assertEquals("未找到「火星城」的天气信息", error)
        var quick: AndroidCityWeatherData? = AndroidCityWeatherData("", "", 0.0, 0.0, 0, "", 0, 0.0)
        AndroidWeatherService.fetchWeather("广州区") { quick = it }
        assertTrue(idleUntil { quick == null })
    }

    @Test
    fun withoutLocationPermissionTheDeviceIsPlacedByItsAddressAndCrashesAreReportedScrubbed() {
        val locations = AndroidDeviceLocationManager.shared
        locations.resetForTesting()
        val snapshot = locations.resolveLocationBlocking(context, forceRefresh = true)
        val expected = WeatherRoutes.gazetteer.map { it.admin2 }
        assertTrue(snapshot.toString(), snapshot.city in expected)
        assertEquals("ip", snapshot.source)

        AndroidObservability.captureError("SkillTestError", "查快递失败，手机号 13812345678")
        assertTrue(idleUntil { SkillRoutes.crashes.any { it.optString("error_type") == "SkillTestError" } })
        val event = SkillRoutes.crashes.last { it.optString("error_type") == "SkillTestError" }
        assertEquals("查快递失败，手机号 [REDACTED_PHONE]", event.optString("message"))
    }
}
