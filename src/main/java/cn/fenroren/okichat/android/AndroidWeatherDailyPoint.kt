/*
 * One forecast day: labels, weather code and description, temperature range and precipitation
 * probability.
 */
package cn.fenroren.okichat.android

data class AndroidWeatherDailyPoint(
    val dateLabel: String,
    val dayLabel: String,
    val weatherCode: Int,
    val weatherDescription: String,
    val minTemperature: Double,
    val maxTemperature: Double,
    val precipitationProbability: Int,
)
