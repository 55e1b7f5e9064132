/*
 * Holds one hourly weather forecast entry: time label, temperature, code and rain chance.
 */
package cn.fenroren.okichat.android

data class AndroidWeatherHourlyPoint(
  val timeLabel: String,
  val temperature: Double,
  val weatherCode: Int,
  val precipitationProbability: Int,
)
