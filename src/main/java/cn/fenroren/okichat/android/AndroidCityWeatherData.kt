/*
 * Holds one city's weather snapshot: current readings, optional daily extremes, rain chance and UV
 * index, and hourly and daily series that default to empty lists when omitted.
 */
package cn.fenroren.okichat.android

data class AndroidCityWeatherData(
    val cityName: String,
    val displayName: String,
    val temperature: Double,
    val apparentTemperature: Double,
    val weatherCode: Int,
    val weatherDescription: String,
    val humidity: Int,
    val windSpeed: Double,
    val minTemperature: Double? = null,
    val maxTemperature: Double? = null,
    val precipitationProbability: Int? = null,
    val uvIndexMax: Int? = null,
    val hourly: List<AndroidWeatherHourlyPoint> = emptyList(),
    val daily: List<AndroidWeatherDailyPoint> = emptyList()
)
